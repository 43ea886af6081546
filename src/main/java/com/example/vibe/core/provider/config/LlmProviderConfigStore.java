package com.example.vibe.core.provider.config;

/**
 * Store of LLM provider settings.
 */
public class LlmProviderConfigStore {
}
