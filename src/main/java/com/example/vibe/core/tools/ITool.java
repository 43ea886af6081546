package com.example.vibe.core.tools;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Interface for all tools that can be used by the LLM agent.
 */
public interface ITool {
    /**
     * Returns the tool name (used in API calls).
     */
    String getName();
    
    /**
     * Returns the tool description for the LLM.
     */
    String getDescription();
    
    /**
     * Returns the JSON Schema for the tool's parameters.
     */
    String getParameterSchema();
    
    /**
     * Executes the tool with the given parameters.
     * @param parameters Map of parameter names to values
     * @return CompletableFuture with the tool result
     */
    CompletableFuture<ToolResult> execute(Map<String, Object> parameters);
    
    /**
     * Returns whether this tool requires user confirmation before execution.
     */
    default boolean requiresConfirmation() {
        // Default is false, so a tool runs without asking the user unless it overrides this;
        // ShellTool returns true.
        return false;
    }
    
    /**
     * Returns whether this tool is potentially destructive.
     */
    default boolean isDestructive() {
        // Default is false. Tools that run arbitrary actions, such as ShellTool, override this to
        // mark themselves destructive.
        return false;
    }
}
