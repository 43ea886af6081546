package com.example.vibe.core.logging;

import java.util.IllegalFormatException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point for the plug-in's loggers, one category per class, backed by java.util.logging.
 */
public final class VibeLogger {

    private VibeLogger() {
    }

    /**
     * Returns the logger whose category is the class's name.
     */
    public static CategoryLogger forClass(Class<?> type) {
        // Logger.getLogger returns the same logger for the same name, so wrappers for one class
        // share its level and handlers.
        return new CategoryLogger(Logger.getLogger(type.getName()));
    }

    /**
     * Logger of one category. Messages are {@link String#format} patterns; a {@link Throwable}
     * passed as the last argument is logged with its stack trace.
     */
    public static final class CategoryLogger {

        private final Logger logger;

        private CategoryLogger(Logger logger) {
            this.logger = logger;
        }

        public void debug(String format, Object... args) {
            // FINE is below the default INFO level, so debug output appears only when configured.
            log(Level.FINE, format, args);
        }

        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args);
        }

        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        private void log(Level level, String format, Object... args) {
            // Checked first so filtered messages cost no formatting.
            if (!logger.isLoggable(level)) {
                return;
            }
            // The throwable also stays in args, so a pattern may still print it with %s;
            // String.format ignores surplus arguments.
            Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable t ? t : null;
            String message;
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                // A pattern that does not fit its arguments is logged as written.
                message = format;
            }
            // An explicit source class stops java.util.logging from inferring the caller, which
            // would be this wrapper.
            logger.logp(level, logger.getName(), null, message, thrown);
        }
    }
}
