package com.example.vibe.core.logging;

/**
 * Shortens values before they are written to the log.
 */
public final class LogSanitizer {

    private LogSanitizer() {
    }

    /**
     * Cuts text longer than maxLength to its first maxLength characters followed by "...";
     * null and shorter text are returned as they are.
     */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // The result is up to three characters longer than maxLength: "abcdef" with 3 gives
        // "abc...".
        return text.substring(0, maxLength) + "...";
    }

    /**
     * Formats a duration in milliseconds: "850 мс" under a second, "1.5 с" from a second on.
     */
    public static String formatDuration(long millis) {
        if (millis < 1000) {
            return millis + " мс";
        }
        // String.format uses the default locale, so 1500 may print as "1.5 с" or "1,5 с"; 1000
        // gives "1.0 с".
        return String.format("%.1f с", millis / 1000.0);
    }
}
