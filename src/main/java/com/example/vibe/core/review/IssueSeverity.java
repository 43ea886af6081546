/*
 * Maps a confidence score to one of four severity levels, each carrying a display name and its
 * lower bound.
 */
package com.example.vibe.core.review;

public enum IssueSeverity {

    CRITICAL("Критическая", 90),

    WARNING("Предупреждение", 80),

    INFO("Информация", 51),

    HINT("Подсказка", 0);

    private final String displayName;
    private final int minConfidence;

    IssueSeverity(String displayName, int minConfidence) {
        this.displayName = displayName;
        this.minConfidence = minConfidence;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getMinConfidence() {
        return minConfidence;
    }

    /**
     * The thresholds are the minConfidence values. For example, 70 gives INFO.
     */
    public static IssueSeverity fromConfidence(int confidence) {
        // Checked from the highest threshold down, so the first bound met wins: 85 gives WARNING,
        // 50 gives HINT, and any negative score also falls to HINT.
        if (confidence >= CRITICAL.minConfidence) {
            return CRITICAL;
        } else if (confidence >= WARNING.minConfidence) {
            return WARNING;
        } else if (confidence >= INFO.minConfidence) {
            return INFO;
        } else {
            return HINT;
        }
    }
}
