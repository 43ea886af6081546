package com.example.vibe.core.permissions;

/**
 * Decision result from permission check.
 */
public enum PermissionDecision {
    /** Allow the operation without user confirmation */
    ALLOW,
    /** Deny the operation without user confirmation */
    DENY,
    /** Ask user for confirmation before proceeding */
    ASK;

    /**
     * Check if the operation is allowed.
     *
     * @return true if permitted without asking
     */
    public boolean isAllowed() {
        // The three checks are mutually exclusive: each constant makes exactly one of them true,
        // so callers can branch on any one without checking the others.
        return this == ALLOW;
    }

    /**
     * Check if the operation is denied.
     *
     * @return true if denied without asking
     */
    public boolean isDenied() {
        return this == DENY;
    }

    /**
     * Check if user confirmation is required.
     *
     * @return true if should ask user
     */
    public boolean requiresConfirmation() {
        return this == ASK;
    }
}
