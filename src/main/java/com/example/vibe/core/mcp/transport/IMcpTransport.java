package com.example.vibe.core.mcp.transport;

import com.example.vibe.core.mcp.model.McpMessage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * MCP Transport interface for JSON-RPC communication.
 *
 * <p>Transports handle the actual communication with MCP servers.</p>
 */
public interface IMcpTransport extends AutoCloseable {

    /**
     * Connect to the MCP server and start the communication channel.
     *
     * @throws IOException if connection fails
     */
    void connect() throws IOException;

    /**
     * Send a JSON-RPC request/command and receive a response.
     *
     * @param message The request message
     * @return Future that completes with the response message
     */
    CompletableFuture<McpMessage> send(McpMessage message);

    /**
     * Send a notification message (no response expected).
     *
     * @param notification The notification message
     * @return Future that completes when sent
     */
    CompletableFuture<Void> sendNotification(McpMessage notification);

    /**
     * Set handler for incoming notifications from the server.
     *
     * @param handler Consumer that receives notifications
     */
    void setNotificationHandler(Consumer<McpMessage> handler);

    /**
     * Disconnect from the server.
     */
    void disconnect();

    /**
     * Check if currently connected to the server.
     *
     * @return true if connected
     */
    boolean isConnected();
}
