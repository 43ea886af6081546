package com.example.vibe.core.mcp.model;

/**
 * MCP Server connection state.
 */
public enum McpServerState {
    /** Server is stopped / not running */
    STOPPED,

    /** Server is starting up */
    STARTING,

    /** Server is running and ready */
    RUNNING,

    /** Server encountered an error */
    ERROR
}
