package com.example.vibe.core.review;

/**
 * Severity bands by confidence: 90..100, 80..89, 51..79, and below 51.
 */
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
     * These thresholds repeat the minConfidence values, so change both together. For example, 70
     * gives INFO.
     */
    public static IssueSeverity fromConfidence(int confidence) {
        if (confidence >= 90) {
            return CRITICAL;
        } else if (confidence >= 80) {
            return WARNING;
        } else if (confidence >= 51) {
            return INFO;
        } else {
            return HINT;
        }
    }
}
