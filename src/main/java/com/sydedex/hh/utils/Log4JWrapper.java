/*
 * Log.d and Log.e always write to logcat, then call write, which appends a timestamped line to
 * logFile once setup has set it and the line's level is not below the set one; with level ERROR,
 * debug lines reach logcat only.
 */
package com.sydedex.hh.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, once setup has named a file, appends each line at or above the set level
 * to that file.
 */
public class Log4JWrapper {

    public enum LogLevel {
        DEBUG, ERROR
    }

    static LogLevel level = LogLevel.DEBUG;
    static File logFile = null;

    public static void setup(LogLevel logLevel, String filePath) {
        level = logLevel;
        logFile = new File(filePath);
        File folder = logFile.getParentFile();
        if (folder != null && !folder.exists())
            folder.mkdirs();
    }

    static synchronized void write(LogLevel lineLevel, String tag, String msg) {
        // Compares enum ordinals, so any new level must be placed in LogLevel in order of
        // severity.
        if (logFile == null || lineLevel.ordinal() < level.ordinal())
            return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Opens and closes the file per line; the file is created on first append, and a write
        // failure goes only to logcat, losing that line.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(String.format("%s %s %s: %s\n", time, lineLevel, tag, msg));
        } catch (IOException e) {
            android.util.Log.e("Log4JWrapper", "Cannot write to " + logFile + ": " + e.getMessage());
        }
    }

    public static class Log {
        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
            write(LogLevel.DEBUG, tag, msg);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
            write(LogLevel.ERROR, tag, msg);
        }
    }
}
