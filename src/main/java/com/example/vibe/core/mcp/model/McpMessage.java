package com.example.vibe.core.mcp.model;

/**
 * JSON-RPC message exchanged with an MCP server.
 */
public class McpMessage {
}
