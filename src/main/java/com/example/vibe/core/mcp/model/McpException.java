package com.example.vibe.core.mcp.model;

/**
 * MCP specific exception.
 * Wraps errors that occur during MCP communication or server operations.
 */
public class McpException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    /**
     * Create an MCP exception from a JSON-RPC error.
     *
     * @param error The MCP error
     */
    public McpException(McpError error) {
        // The message and code are copied out here, so a null error throws a NullPointerException
        // before the exception exists.
        super(error.getMessage());
        this.errorCode = error.getCode();
    }

    /**
     * Create an MCP exception with a message.
     *
     * @param message Error message
     */
    public McpException(String message) {
        super(message);
        // -1 marks "no JSON-RPC code", so callers can tell local failures from errors the server
        // reported; a server that itself sends -1 looks the same.
        this.errorCode = -1;
    }

    /**
     * Create an MCP exception with a message and cause.
     *
     * @param message Error message
     * @param cause   Original exception
     */
    public McpException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = -1;
    }

    /**
     * Get the JSON-RPC error code, or -1 if not available.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
