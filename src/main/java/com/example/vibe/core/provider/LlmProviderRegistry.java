package com.example.vibe.core.provider;

import com.example.vibe.core.logging.VibeLogger;
import com.example.vibe.core.provider.config.LlmProviderConfigStore;

import java.util.Collections;
import java.util.List;

/**
 * Registry for the backend provider.
 */
public final class LlmProviderRegistry {

    private static final VibeLogger.CategoryLogger LOG = VibeLogger.forClass(LlmProviderRegistry.class);

    private static LlmProviderRegistry instance;

    private volatile ILlmProvider backendProvider;
    /**
     * Volatile, so isInitialized() sees the latest value without taking the lock.
     */
    private volatile boolean initialized = false;
    /**
     * Never assigned in this class, so getConfigStore() returns null.
     */
    private LlmProviderConfigStore configStore;

    private LlmProviderRegistry() {}

    public static synchronized LlmProviderRegistry getInstance() {
        if (instance == null) {
            instance = new LlmProviderRegistry();
        }
        return instance;
    }

    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        LOG.info("LLM Provider Registry initialized");
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Set the backend provider, disposing the previous one.
     */
    public void setBackendProvider(ILlmProvider provider) {
        // Not synchronized, unlike dispose(): two concurrent calls can each dispose the same old
        // provider, and one new provider is lost undisposed.
        if (backendProvider != null && backendProvider != provider) {
            // The old provider is disposed before the field is replaced, so a reader can briefly
            // see a disposed provider.
            backendProvider.dispose();
        }
        this.backendProvider = provider;
        // Null is accepted and clears the backend; getProviders() then returns an empty list.
        LOG.info("Backend provider set: %s", provider != null ? provider.getDisplayName() : "null");
    }

    /**
     * Get the active backend provider.
     */
    public ILlmProvider getActiveProvider() {
        return backendProvider;
    }

    /**
     * Get provider by ID.
     */
    public ILlmProvider getProvider(String id) {
        // Only the single backend can match; any other id, or null, yields null.
        if (backendProvider != null && id != null && id.equals(backendProvider.getId())) {
            return backendProvider;
        }
        return null;
    }

    /**
     * Get all registered providers.
     */
    public List<ILlmProvider> getProviders() {
        if (backendProvider != null) {
            return Collections.singletonList(backendProvider);
        }
        return Collections.emptyList();
    }

    public LlmProviderConfigStore getConfigStore() {
        return configStore;
    }

    public synchronized void dispose() {
        if (backendProvider != null) {
            try {
                backendProvider.dispose();
            } catch (Exception e) {
                LOG.warn("Error disposing backend provider", e);
            }
            // Cleared even when dispose throws, so a failing provider is never disposed twice by
            // this registry.
            backendProvider = null;
        }
        // Resetting this lets a later initialize() run again on the same singleton.
        initialized = false;
    }
}
