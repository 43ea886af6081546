package com.example.vibe.core.tools;

/**
 * Outcome of a tool call: whether it succeeded and the text handed back to the agent.
 */
public final class ToolResult {

    /**
     * How the agent should present the text.
     */
    public enum ToolResultType {
        TEXT,
        CODE
    }

    private final boolean success;
    private final String content;
    private final ToolResultType type;

    /**
     * Private, so instances come only from the factories below, and a failure is always TEXT.
     */
    private ToolResult(boolean success, String content, ToolResultType type) {
        this.success = success;
        this.content = content;
        this.type = type;
    }

    /**
     * Plain text is the default presentation.
     */
    public static ToolResult success(String content) {
        return new ToolResult(true, content, ToolResultType.TEXT);
    }

    public static ToolResult success(String content, ToolResultType type) {
        return new ToolResult(true, content, type);
    }

    /**
     * A failed call; the message is the text the agent reads.
     */
    public static ToolResult failure(String message) {
        // The message becomes the content, so the agent reads it like any other result.
        return new ToolResult(false, message, ToolResultType.TEXT);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getContent() {
        return content;
    }

    public ToolResultType getType() {
        return type;
    }
}
