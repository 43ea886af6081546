package com.example.vibe.core.backend;

import org.eclipse.core.runtime.Platform;

/**
 * Access to the backend account settings of the plug-in.
 */
public final class BackendService {

    /** The preference node that VibePreferenceInitializer seeds. */
    private static final String PREFERENCE_NODE = "com.example.vibe.core";

    private static BackendService instance;

    private BackendService() {
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized BackendService getInstance() {
        if (instance == null) {
            instance = new BackendService();
        }
        return instance;
    }

    /**
     * The {@code backend.apiKey} preference, looked up through the instance, configuration and
     * default scopes; null when none holds it.
     */
    public String getApiKey() {
        // The nulls are the default value and the scope list; null scopes use the service's
        // default lookup order.
        return Platform.getPreferencesService().getString(PREFERENCE_NODE, "backend.apiKey", null, null);
    }
}
