/*
 * Logs each message to Android's log and, when file logging is on, also buffers it as a formatted
 * line that is appended to a per-day file in the app's private storage. The w, i, d and v methods
 * filter by the level in LoggerConfig, while e and wtf always log. All of them go through the
 * synchronized addLogLineToList, which shares the static line list with the writer and the clear
 * method. Uncaught exceptions and geofence messages bypass the buffer and are appended straight to
 * per-day files under the debug folder of the external files directory.
 */
package org.lorrefen.apager.android2.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;

public class MyLogger {

    private static final String TAG = MyLogger.class.getName();
    /**
     * Holds lines waiting to be written, guarded by the class lock. Only synchronized methods add
     * to it or clear it, and the writer clears it while being called from addLogLineToList, which
     * holds that lock.
     */
    private static ArrayList<String> listLogLines = new ArrayList<String>();

    /**
     * The args are time, level label, tag, message and an optional stack trace. Four args pick the
     * shorter format, and five add a trailing " -- trace" part. With file logging off, nothing is
     * buffered, so lines logged earlier are not kept for later.
     */
    private static synchronized void addLogLineToList(boolean flush, Object... args) {
        if (! LoggerConfig.isLogToFile()) {
            return;
        }
        String line;
        if (args.length == 4) {
            line = String.format("[%s] [%s]: %s -- %s", args);
        } else {
            line = String.format("[%s] [%s]: %s -- %s -- %s", args);
        }
        listLogLines.add(line + "\n");
        // only write to file if explicit flush or list size reaches max,
        // otherwise the lines stay buffered in the list
        if (listLogLines.size() >= 50 || flush) {
            // With 49 lines buffered, the 50th add triggers a write. A flush writes whatever is
            // buffered, even a single line.
            writeToInternalFile(listLogLines);
        }
    }

    private static void writeToExternalFile(ArrayList<String> lines) {
        if (lines == null || lines.isEmpty()) {
            Log.d(TAG, "lines == null, cannot write");
            return;
        }

        Log.d(TAG, String.format("writing %s lines to external memory", lines.size()));

        FileOutputStream fos;
        File logFile;
        OutputStreamWriter outputStreamWriter = null;

        try {
            Context context1 = ApagerApp.getApagerAppContext();
            File logDirectory = new File(context1.getExternalFilesDir(null), "debug");

            logDirectory.mkdirs();
            logFile = new File(logDirectory, getDateAsString() + "-log.txt");
            fos = new FileOutputStream(logFile, true); // append, don't overwrite
            outputStreamWriter = new OutputStreamWriter(fos);
            for (String line : lines) {
                outputStreamWriter.append(line);
                outputStreamWriter.flush();
            }
            listLogLines.clear();
        } catch (Exception e) {
            Log.e(MyLogger.class.getName(), "error writing to file", e);
        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Appends the lines to the day's file through openFileOutput, whose MODE_APPEND keeps earlier
     * content. The name is the dd-MM-yyyy date plus "-log.txt", the same name
     * getNameOfTodaysLogfile returns. The buffer is cleared only after every line is written, so
     * if opening or writing throws, the lines stay in the list and are written again with the next
     * flush.
     */
    private static void writeToInternalFile(ArrayList<String> lines) {
        if (lines == null || lines.isEmpty()) {
            Log.d(TAG, "lines == null, cannot write");
            return;
        }

        Log.d(TAG, String.format("writing %s lines to internal memory", lines.size()));

        FileOutputStream fos;
        OutputStreamWriter outputStreamWriter = null;

        try {
            Context context = ApagerApp.getApagerAppContext();
            int mode = Context.MODE_PRIVATE | Context.MODE_APPEND;
            fos = context.openFileOutput(getDateAsString() + "-log.txt", mode);
            outputStreamWriter = new OutputStreamWriter(fos);
            for (String line : lines) {
                outputStreamWriter.append(line);
                outputStreamWriter.flush();
            }
            listLogLines.clear();
        } catch (Exception e) {
            Log.e(MyLogger.class.getName(), "error writing to file", e);
        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Adds a marker line with flush set, so everything buffered reaches the file. Nothing is
     * written if file logging is off.
     */
    public static void flushFileForErrorDialog() {
        Log.i(TAG, "flushing file buffer to force writing log file");
        addLogLineToList(true, getTimeAsString(), "INFO", "ERRORDIALOG", "Writing content to file...");
    }

    /**
     * The WTF and ERROR methods log whatever the active level is.
     */
    public static void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
        addLogLineToList(false, getTimeAsString(), "WTF", tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        Log.wtf(tag, msg, tr);
        addLogLineToList(false, getTimeAsString(), "WTF", tag, msg, Log.getStackTraceString(tr));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        addLogLineToList(false, getTimeAsString(), "ERROR", tag, msg, Log.getStackTraceString(tr));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        addLogLineToList(false, getTimeAsString(), "ERROR", tag, msg);
    }

    /**
     * A message passes when the active level's number is not above this one's. With INFO (2)
     * active, w (3) and i (2) pass, while d (1) and v (0) are dropped.
     */
    public static void w(String tag, String msg) {
        if (LoggerConfig.activatedLogLevel.getInt() <= LoggerConfig.LogLevel.WARNING.getInt()) {
            Log.w(tag, msg);
            addLogLineToList(false, getTimeAsString(), "WARN", tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (LoggerConfig.activatedLogLevel.getInt() <= LoggerConfig.LogLevel.WARNING.getInt()) {
            Log.w(tag, msg, tr);
            addLogLineToList(false, getTimeAsString(), "WARN", tag, msg, Log.getStackTraceString(tr));
        }
    }

    public static void i(String tag, String msg) {
        if (LoggerConfig.activatedLogLevel.getInt() <= LoggerConfig.LogLevel.INFO.getInt()) {
            Log.i(tag, msg);
            addLogLineToList(false, getTimeAsString(), "INFO", tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LoggerConfig.activatedLogLevel.getInt() <= LoggerConfig.LogLevel.DEBUG.getInt()) {
            Log.d(tag, msg);
            addLogLineToList(false, getTimeAsString(), "DEBUG", tag, msg);
        }
    }

    /**
     * Only an active level of VERBOSE lets these lines through.
     */
    public static void v(String tag, String msg) {
        if (LoggerConfig.activatedLogLevel.getInt() == LoggerConfig.LogLevel.VERBOSE.getInt()) {
            Log.v(tag, msg);
            addLogLineToList(false, getTimeAsString(), "VERBOSE", tag, msg);
        }
    }

    /**
     * Writes one "message : stack trace" line straight to a per-day exception file in external
     * storage. It bypasses the buffer, the level and the file-logging switch, and close flushes
     * the writer. A failure is only reported to Android's log.
     */
    public static void logUncaughtException(String msg, Throwable e) {
        FileOutputStream fos;
        File exceptionLogFile;
        OutputStreamWriter outputStreamWriter = null;
        boolean appendToFile = true;

        Context context = ApagerApp.getApagerAppContext();
        File logDirectory = new File(context.getExternalFilesDir(null), "debug");
        exceptionLogFile = new File(logDirectory, getDateAsString() + "-exceptionlog.txt");

        if (! logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        try {
            fos = new FileOutputStream(exceptionLogFile, appendToFile);
            outputStreamWriter = new OutputStreamWriter(fos);
            outputStreamWriter.append(String.format("%s : %s", msg, Log.getStackTraceString(e)));
            outputStreamWriter.append("\n");
        } catch (Exception exc) {
            Log.e(MyLogger.class.getName(), "error writing to file", exc);
        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
            } catch (IOException e1) {
            }
        }
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared between
     * threads. The time stamp leaves out the year.
     */
    private static String getTimeAsString() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM HH:mm:ss");
        return sdf.format(System.currentTimeMillis());
    }

    private static String getDateAsString() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        return sdf.format(System.currentTimeMillis());
    }

    /**
     * Matches the name writeToInternalFile uses for today's file.
     */
    public static String getNameOfTodaysLogfile() {
        return getDateAsString() + "-log.txt";
    }

    /**
     * Drops the buffered lines without writing them.
     */
    public static synchronized void clearListLogLines() {
        listLogLines.clear();
    }

    /**
     * Geofence messages are written one per call, without buffering, to a per-day file under
     * debug/geofences. The synchronized log method serialises writers on the Fences class lock,
     * which is separate from MyLogger's buffer lock. Blank messages, and calls made while geofence
     * logging is off, are ignored.
     */
    public static class Fences {
        public static synchronized void log(String msg) {
            if (! LoggerConfig.isGeofenceLogging()) {
                return;
            }
            if (StringUtils.isBlank(msg)) {
                Log.w(Fences.class.getName(), "Cannot log empty line");
                return;
            }

            String line = String.format("%s - %s%s", getTimeAsString(), msg, "\n");
            FileOutputStream fos;
            OutputStreamWriter outputStreamWriter = null;

            try {
                Context context = ApagerApp.getApagerAppContext();
                File logDirectory = new File(context.getExternalFilesDir(null), "debug/geofences");
                logDirectory.mkdirs();
                File logFile = new File(logDirectory, getDateAsString() + "-log.txt");
                fos = new FileOutputStream(logFile, true); // append, don't overwrite
                outputStreamWriter = new OutputStreamWriter(fos);
                outputStreamWriter.append(line);
                outputStreamWriter.flush();
            } catch (Exception e) {
                Log.e(Fences.class.getName(), "error writing to file", e);
            } finally {
                try {
                    if (outputStreamWriter != null) {
                        outputStreamWriter.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
