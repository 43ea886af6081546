package com.example.vibe.core.http;

import java.net.http.HttpClient;

/**
 * Owner of the shared {@link HttpClient}.
 *
 * <p>Centralizes JDK HttpClient configuration so callers share one client
 * instead of building their own.</p>
 */
public interface HttpClientFactory {

    /**
     * Returns the shared {@link HttpClient}.
     *
     * @return the shared client.
     */
    HttpClient getSharedClient();

    /**
     * Returns the effective configuration currently in force.
     */
    HttpClientConfig getConfig();

    /**
     * Rebuilds the client from the current configuration.
     */
    void refresh();

    /**
     * Releases resources held by the factory.
     */
    void dispose();
}
