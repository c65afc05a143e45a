/*
 * Writes tagged log lines to standard output in ANSI colour and, except for debug lines, appends
 * them to a per-day file. Each public method picks a colour and a level letter and calls write.
 * write builds the line from a timestamp, level, tag, message and the caller's class, method and
 * line found by getLocation. The class is abstract with only static members, so it is used without
 * instances.
 */
package com.renneren.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DRLogger {

    /**
     * Log files go in a logs folder under the JVM working directory, one file per day named
     * yyyy-MM-dd.
     */
    private final static String LOG_DIRECTORY = System.getProperty("user.dir") + "/logs/";

    public class AnsiColors {
        public static final String ANSI_RESET = "\u001B[0m";
        public static final String ANSI_BLACK = "\u001B[30m";
        public static final String ANSI_RED = "\u001B[31m";
        public static final String ANSI_GREEN = "\u001B[32m";
        public static final String ANSI_YELLOW = "\u001B[33m";
        public static final String ANSI_BLUE = "\u001B[34m";
    }

    public static void d(String TAG, Object message) {
        write(TAG, AnsiColors.ANSI_GREEN, "D", message);
    }

    public static void e(String TAG, Object message) {
        write(TAG, AnsiColors.ANSI_RED, "E", message);
    }

    /**
     * An argument declared as Exception selects the overload that logs the full stack trace; an
     * exception passed as an Object logs only its toString.
     */
    public static void e(String TAG, Exception exeption) {
        write(TAG, AnsiColors.ANSI_RED, "E", exeption);
    }

    public static void i(String TAG, Object message) {
        write(TAG, AnsiColors.ANSI_BLUE, "I", message);
    }

    public static void w(String TAG, Object message) {
        write(TAG, AnsiColors.ANSI_YELLOW, "W", message);
    }

    private static void write(String TAG, String color, String logType, Object message) {
        final String logLine = getDateAndTimeString() + " " + logType + " : " + TAG + " => " + message + " <= at " + getLocation();
        // Debug lines go only to standard output, never to the file.
        if ( !logType.equals("D") ) {
            try {
                Files.forceWrite(new File(LOG_DIRECTORY + getDateString()), logLine + "\n", false);
            } catch (IOException e) {
                System.out.println(AnsiColors.ANSI_RED + "Error writing on log file :" + AnsiColors.ANSI_RESET);
            }
        }
        System.out.println(color + logLine + AnsiColors.ANSI_RESET);
    }

    private static void write(String TAG, String color, String logType, Exception exception) {
        String exceptionAsString = getStackTraceAsString(exception);
        String message = getDateAndTimeString() + " " + logType + " : " + TAG + " => " + exceptionAsString + " <= at " + getLocation();
        if ( !logType.equals("D") ) {
            try {
                Files.forceWrite(new File(LOG_DIRECTORY + getDateString()), message + "\n", false);
            } catch (IOException e) {
                System.out.println(AnsiColors.ANSI_RED + "Error writing on log file : " + AnsiColors.ANSI_RESET);
            }
        }
        System.out.println(color + message + AnsiColors.ANSI_RESET);
    }

    private static String getStackTraceAsString(Exception exception) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        exception.printStackTrace(printWriter);
        return writer.toString();
    }

    /**
     * Reads the fixed stack depth 5, which assumes the call passes through a public method and
     * then write; calling it from another depth reports the wrong frame.
     */
    private static String getLocation() {
        String fullClassName = Thread.currentThread().getStackTrace()[5].getClassName();
        String className = fullClassName.substring(fullClassName.lastIndexOf(".")+1);
        String methodName = Thread.currentThread().getStackTrace()[5].getMethodName();
        int lineNumber = Thread.currentThread().getStackTrace()[5].getLineNumber();
        return className + "." + methodName + "(" + className + ".java:" + lineNumber + ")";
    }

    private static String getDateAndTimeString() {
        SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sm.format(new Date());
    }

    private static String getDateString() {
        SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd");
        return sm.format(new Date());
    }
}
