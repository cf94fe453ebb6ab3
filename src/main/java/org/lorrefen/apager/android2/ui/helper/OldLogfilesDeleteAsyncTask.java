package org.lorrefen.apager.android2.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.Date;

import org.lorrefen.apager.android2.logging.MyLogger;

/**
 * Deletes MyLogger's log files that are older than seven days: the daily "dd-MM-yyyy-log.txt" files
 * in the app's private files and the files of its external "debug" and "debug/geofences" folders
 * ("dd-MM-yyyy-log.txt", "dd-MM-yyyy-exceptionlog.txt"). The date is read from the file name.
 */
public class OldLogfilesDeleteAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = OldLogfilesDeleteAsyncTask.class.getName();

    private static final long MAX_AGE_MILLIS = 1000L * 60L * 60L * 24L * 7L;

    private static final int DATE_PREFIX_LENGTH = "dd-MM-yyyy".length();

    private final Context context;

    public OldLogfilesDeleteAsyncTask(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Date oldestDateToKeep = new Date(System.currentTimeMillis() - MAX_AGE_MILLIS);

        for (String fileName : context.fileList()) {
            if (fileName.endsWith("-log.txt") && isOlderThan(fileName, oldestDateToKeep)) {
                context.deleteFile(fileName);
                MyLogger.i(TAG, "Deleted old log file: " + fileName);
            }
        }

        File debugDirectory = new File(context.getExternalFilesDir(null), "debug");
        deleteOldFilesInDirectory(debugDirectory, oldestDateToKeep);
        deleteOldFilesInDirectory(new File(debugDirectory, "geofences"), oldestDateToKeep);
        return null;
    }

    private void deleteOldFilesInDirectory(File directory, Date oldestDateToKeep) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith("log.txt") && isOlderThan(file.getName(), oldestDateToKeep)) {
                if (file.delete()) {
                    MyLogger.i(TAG, "Deleted old log file: " + file.getPath());
                }
            }
        }
    }

    /**
     * Names whose date cannot be read are left alone.
     */
    private static boolean isOlderThan(String fileName, Date oldestDateToKeep) {
        if (fileName.length() < DATE_PREFIX_LENGTH) {
            return false;
        }
        Date logDate = ErrorReportDialogHelper.stringToDate(fileName.substring(0, DATE_PREFIX_LENGTH));
        return logDate != null && logDate.before(oldestDateToKeep);
    }
}
