package com.example.vibe.core.mcp;

import com.example.vibe.core.mcp.config.McpServerConfig;
import com.example.vibe.core.mcp.model.McpServerState;

/**
 * Interface for listening to MCP server state changes.
 * Used to notify when servers stop or their state changes.
 */
public interface IMcpServerListener {

    /**
     * Called when a server state changes.
     *
     * @param server The server config
     * @param state  The new state
     */
    void onServerStateChanged(McpServerConfig server, McpServerState state);

    /**
     * Called when a server is stopped.
     *
     * @param serverId The server ID
     */
    void onServerStopped(String serverId);
}
