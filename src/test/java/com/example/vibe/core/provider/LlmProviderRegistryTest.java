/*
 * Exercises the backend slot of LlmProviderRegistry with a stub provider that records whether it
 * was disposed. The test expects the registry to serve the backend provider by its id and as the
 * active provider. Setting the same instance again must keep it, a different instance must cause
 * the old one to be disposed, and dispose must dispose the current provider and leave the registry
 * empty.
 */
package com.example.vibe.core.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.vibe.core.model.LlmRequest;
import com.example.vibe.core.model.LlmResponse;
import com.example.vibe.core.model.LlmStreamChunk;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LlmProviderRegistryTest {

    /**
     * Obtained through getInstance and disposed after each test, so a provider set in one test
     * cannot leak into the next.
     */
    private final LlmProviderRegistry registry = LlmProviderRegistry.getInstance();

    @AfterEach
    void clear() {
        registry.dispose();
    }

    @Test
    void registryHandsOutTheBackendUntilReplacedOrDisposed() {
        Provider first = new Provider("backend");
        registry.setBackendProvider(first);
        assertSame(first, registry.getActiveProvider());
        assertSame(first, registry.getProvider("backend"));
        assertNull(registry.getProvider("other"));
        assertEquals(List.of(first), registry.getProviders());

        // Setting the identical instance again must not dispose it: first.disposed stays false and
        // first remains the active provider.
        registry.setBackendProvider(first);
        assertFalse(first.disposed, "setting the same provider again must keep it usable");
        assertSame(first, registry.getActiveProvider());

        Provider second = new Provider("backend2");
        registry.setBackendProvider(second);
        // Replacing the backend with a different instance disposes the previous one.
        assertTrue(first.disposed);
        assertSame(second, registry.getProvider("backend2"));

        registry.dispose();
        assertTrue(second.disposed);
        assertNull(registry.getActiveProvider());
        assertTrue(registry.getProviders().isEmpty());
    }

    /**
     * Minimal provider that is always configured, does not stream and completes with an empty
     * LlmResponse; the test observes only its disposed flag.
     */
    private static final class Provider implements ILlmProvider {
        private final String id;
        private boolean disposed;

        Provider(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return id;
        }

        @Override
        public boolean isConfigured() {
            return true;
        }

        @Override
        public boolean supportsStreaming() {
            return false;
        }

        @Override
        public CompletableFuture<LlmResponse> complete(LlmRequest request) {
            return CompletableFuture.completedFuture(new LlmResponse());
        }

        @Override
        public void streamComplete(LlmRequest request, Consumer<LlmStreamChunk> chunkConsumer) {
        }

        @Override
        public void cancel() {
        }

        @Override
        public void dispose() {
            disposed = true;
        }
    }
}
