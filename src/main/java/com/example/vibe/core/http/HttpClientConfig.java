package com.example.vibe.core.http;

/**
 * Settings the shared HTTP client is built from.
 */
public class HttpClientConfig {
}
