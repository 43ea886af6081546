package com.example.vibe.core.model;

/**
 * Request sent to an LLM provider.
 */
public class LlmRequest {
}
