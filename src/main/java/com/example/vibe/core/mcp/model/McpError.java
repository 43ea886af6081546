/*
 * Immutable pair of a JSON-RPC error code and its message; McpExceptionTest builds one with code
 * -32601.
 */
package com.example.vibe.core.mcp.model;

/**
 * JSON-RPC error object of an MCP response.
 */
public class McpError {

    private final int code;
    private final String message;

    public McpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
