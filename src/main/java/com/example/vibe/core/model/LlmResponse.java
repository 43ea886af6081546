package com.example.vibe.core.model;

/**
 * Complete response of an LLM provider.
 */
public class LlmResponse {
}
