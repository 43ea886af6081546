/*
 * Checks that an McpException built from an McpError keeps that error's code and message, and that
 * one built from a plain message reports code -1.
 */
package com.example.vibe.core.mcp.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class McpExceptionTest {

    @Test
    void carriesTheJsonRpcCodeOrMinusOneForLocalFailures() {
        McpException remote = new McpException(new McpError(-32601, "Method not found"));
        assertEquals(-32601, remote.getErrorCode());
        assertEquals("Method not found", remote.getMessage());
        assertEquals(-1, new McpException("Сервер не отвечает").getErrorCode());
    }
}
