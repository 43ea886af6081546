package com.example.vibe.core.backend;

/**
 * Where the backend lives.
 */
public final class BackendConfig {

    /**
     * Base URL of the LiteLLM proxy: the system property {@code vibe.litellm.url}, or
     * {@code http://localhost:4000} when it is not set.
     */
    public static final String LITELLM_BASE_URL = System.getProperty("vibe.litellm.url", "http://localhost:4000");

    /**
     * Only a holder for the constant, which is read once when the class initializes.
     */
    private BackendConfig() {
    }
}
