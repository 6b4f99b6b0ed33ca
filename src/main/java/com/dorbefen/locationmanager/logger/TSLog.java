/*
 * Builds decorated log text: warning and error prefixes, and a boxed header made from 60-character
 * rules, with rows added below it; also holds a shared SLF4J logger and static level and history
 * settings.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    private static final String BOX_LINE = "═".repeat(60);
    private static int logLevel;
    private static int maxHistory;                                          // <-- days of log history

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    public static String error(String message) {
        return "‼️  " + message;
    }

    // Opens a boxed block of log text with its title.
    public static String header(String title) {
        // The text starts with a newline and ends on the divider plus a newline, so boxRow lines
        // can follow it directly; no closing border is added.
        return "\n╔" + BOX_LINE + "\n║ " + title + "\n╠" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }
}
