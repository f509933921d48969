package com.lanlarex.jniorconsoleapplication;

import com.lanlarex.janoslib.utils.ExceptionUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * This class provides a logging system for the JNIOR Java Console. It uses
 * Java's built-in logging system and provides rotating log files with a maximum
 * size of 1MB per file and keeps up to 5 log files.
 *
 */
public class RollingLog {

    /**
     * Each file rotates after 1 MB, and at most five generations are kept.
     */
    private static final int LIMIT = 1024 * 1024; // 1MB in bytes
    private static final int LOG_COUNT = 5; // Number of log files to keep
    private static final Hashtable<String, Logger> LOG_CACHE = new Hashtable<String, Logger>();

    /**
     * Gets a logger instance for the specified filename. If the logger doesn't
     * exist, creates a new one with a rotating file handler.
     *
     * @param filename The name of the log file (without extension)
     * @return A Logger instance configured for the specified file
     */
    public static Logger getLogger(final String filename) {
        // Logger.getLogger returns the same named logger each time. Caching under this lock keeps
        // a second FileHandler from being added, which would write every record twice.
        synchronized (LOG_CACHE) {
            if (!LOG_CACHE.containsKey(filename)) {
                try {
                    // Create (get) a new logger using a specific filename.
                    final Logger logger = Logger.getLogger(filename);
                    // "%%g" becomes "%g", which FileHandler replaces with the generation number.
                    // For example, "session" gives session.0.log through session.4.log in the logs
                    // directory.
                    final String logFileName = String.format("%s%s.%%g.log", ConsoleDialog.CONSOLE_LOGS_DIRECTORY, filename);
                    // Append to the log file.
                    final FileHandler fileHandler = new FileHandler(logFileName, LIMIT, LOG_COUNT, true);
                    fileHandler.setFormatter(new SimpleFormatter());
                    logger.addHandler(fileHandler);
                    LOG_CACHE.put(filename, logger);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    final String stackTrace = ExceptionUtils.getStackTrace(ex);
                    Logger.getGlobal().severe(String.format("%s: %s", ex.getMessage(), stackTrace));
                    // After a failure the global logger is cached for this name, so later calls do
                    // not try to open the file again.
                    LOG_CACHE.put(filename, Logger.getGlobal());
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                    final String stackTrace = ExceptionUtils.getStackTrace(ex);
                    Logger.getGlobal().severe(String.format("%s: %s", ex.getMessage(), stackTrace));
                    LOG_CACHE.put(filename, Logger.getGlobal());
                }
            }
            return LOG_CACHE.get(filename);
        }
    }
}
