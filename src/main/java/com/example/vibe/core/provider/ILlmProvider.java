package com.example.vibe.core.provider;

import com.example.vibe.core.model.LlmRequest;
import com.example.vibe.core.model.LlmResponse;
import com.example.vibe.core.model.LlmStreamChunk;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Interface for LLM providers.
 */
public interface ILlmProvider {

    /**
     * Get the unique identifier for this provider.
     * @return provider ID
     */
    String getId();

    /**
     * Get the display name for this provider.
     * @return human-readable name
     */
    String getDisplayName();

    /**
     * Check if this provider is configured (has API key, etc).
     * @return true if provider is ready to use
     */
    boolean isConfigured();

    /**
     * Check if this provider supports streaming.
     * @return true if streaming is supported
     */
    boolean supportsStreaming();

    /**
     * Execute a completion request (non-streaming).
     * @param request the LLM request
     * @return CompletableFuture with the response
     */
    CompletableFuture<LlmResponse> complete(LlmRequest request);

    /**
     * Execute a streaming completion request.
     * @param request the LLM request
     * @param chunkConsumer consumer to receive stream chunks
     */
    void streamComplete(LlmRequest request, Consumer<LlmStreamChunk> chunkConsumer);

    /**
     * Cancel any ongoing request.
     */
    void cancel();

    /**
     * Dispose resources held by this provider.
     */
    void dispose();
}
