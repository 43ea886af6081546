package com.example.vibe.core.model;

/**
 * One chunk of a streamed LLM response.
 */
public class LlmStreamChunk {
}
