/*
 * Passes each log line to the plug-in's java.util.logging logger at a matching level.
 */
package com.evvalia.plugins.loader.interfaces;

import java.util.logging.Logger;

/**
 * Writes the plug-in's log lines through the server's logger.
 */
public class LoggingProvider {

    private final Logger logger;

    public LoggingProvider(Logger logger) {
        this.logger = logger;
    }

    public void debug(String message) {
        // FINE is below the default INFO level, so these lines show only when the logger's level
        // is lowered.
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warning(String message) {
        logger.warning(message);
    }

    /**
     * error and severe both log at SEVERE.
     */
    public void error(String message) {
        logger.severe(message);
    }

    public void severe(String message) {
        logger.severe(message);
    }
}
