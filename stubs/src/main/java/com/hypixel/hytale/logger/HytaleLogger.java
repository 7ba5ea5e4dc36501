// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging. */
public final class HytaleLogger {
    private final Logger logger;

    public HytaleLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public Api at(Level level) {
        return new Api(logger, level, null);
    }

    public record Api(Logger logger, Level level, Throwable cause) {
        public Api withCause(Throwable cause) {
            return new Api(logger, level, cause);
        }

        public void log(String message) {
            logger.log(level, message, cause);
        }
    }
}
