package com.example.vibe.core.mcp.config;

/**
 * Configuration of one MCP server.
 */
public class McpServerConfig {
}
