package org.lorrefen.apager.android2.ui.helper;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.ui.IErrorReportDialogListener;

/**
 * Builds an error report: copies recent logs plus device and preference info into error_reports
 * under the external files directory, zips them, and shows a dialog whose send button opens a mail
 * chooser with the zip attached.
 */
public class ErrorReportDialogHelper {

    private static final String TAG = ErrorReportDialogHelper.class.getName();
    /**
     * Send stays disabled until the description reaches this length and the FAQ box is ticked.
     */
    private static final int MIN_CHARS_FOR_REPORT = 100; //minimum # of characters the user has to input in the reason text field for a valid report

    // Used to read application files, make sure to closing the streams after use
    private final Context context;
    /**
     * Read by listeners created in showReportDialog; nothing resets these flags when that method
     * runs again.
     */
    private boolean timePickerValueChosen = false;
    private boolean descriptionIsLongEnough = false;

    /**
     * Assigned in the dialog's show listener, so it is null until the dialog is shown.
     */
    private Button sendReportButton;
    private final IErrorReportDialogListener dialogListener;
    private final String prefValues;
    private final File aPagerDir;

    public ErrorReportDialogHelper(Context context, String prefValues, IErrorReportDialogListener dialogListener) {
        this.context = context;
        this.prefValues = prefValues;
        // The copied logs, the info files and the zip all go into this one directory.
        this.aPagerDir = new File(context.getExternalFilesDir(null), "error_reports");
        this.dialogListener = dialogListener;
    }

    /**
     * Order matters: logs are filtered and copied, the info files added, everything zipped, then
     * the plain copies deleted, so only the zip is left when the dialog opens.
     */
    public void showReportDialog() {
        ArrayList<File> log = readStoredLogFiles();
        // Without recent logs there is nothing to report; the user is told and no dialog is built.
        if (log.isEmpty()) {
            ApagerApp.showDialogWithNeutralButton(this.context, this.context.getString(R.string.errorreportdialoghelper_message_nologfilesfound));
            return;
        }

        ArrayList<File> filesOnExtStorage = writeLogFilesToSDCard(log);
        if (filesOnExtStorage == null || filesOnExtStorage.isEmpty()) {
            ApagerApp.showDialogWithNeutralButton(this.context, this.context.getString(R.string.errorreportdialoghelper_message_files_could_not_be_copied));
            return;
        }

        String deviceInfo = getDeviceInfo();
        // A blank string gives null, and that file is then left out of the zip.
        File deviceInfoFile = writeStringInformationToErrorReportDirectory(deviceInfo, "deviceInfo.txt");
        File prefValuesFile = writeStringInformationToErrorReportDirectory(this.prefValues, "preferenceValues.txt");
        if (deviceInfoFile != null) {
            filesOnExtStorage.add(deviceInfoFile);
        }
        if (prefValuesFile != null) {
            filesOnExtStorage.add(prefValuesFile);
        }
        // Kompressions-Code
        File zipFile = zipLogFiles(filesOnExtStorage);
        // Ende Kompressions-Code

        // die zuvor erstellten Logdateien wieder löschen, nur noch die Zip-Datei behalten
        deleteAllPlaintextLogfiles(filesOnExtStorage);
        if (zipFile == null) {
            return;
        }

        // Inflate dialog layout
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent here because the AlertDialog provides the container through setView.
        View inflatedLayout = inflater.inflate(R.layout.error_report_helper_dialog_content, null);

        // Setup layout elements
        final EditText input = inflatedLayout.findViewById(R.id.editTextErrInput);
        final TimePicker timePicker = inflatedLayout.findViewById(R.id.timePickerErrTime);
        final RatingBar ratingBar = inflatedLayout.findViewById(R.id.ratingBarErrSeverity);
        final Button instructionsButton = inflatedLayout.findViewById(R.id.buttonOpenFAQ);
        final CheckBox checkBoxFAQread = inflatedLayout.findViewById(R.id.checkBoxFAQread);
        final EditText editTextRecipientEmail = inflatedLayout.findViewById(R.id.editTextErrorReportRecipient);

        // Ticking enables send only if the description is already long enough; unticking always
        // disables it.
        checkBoxFAQread.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked && this.sendReportButton != null && this.descriptionIsLongEnough) {
                this.sendReportButton.setEnabled(true);
            }
            else if (!isChecked){
                this.sendReportButton.setEnabled(false);
            }
        });

        // set up action button which will open the webpage with the FAQ
        instructionsButton.setOnClickListener(v -> {
            Intent webStartIntent = new Intent(Intent.ACTION_VIEW);
            webStartIntent.setData(Uri.parse("https://docs.example/faq"));
            this.context.startActivity(webStartIntent);
        });

        timePicker.setIs24HourView(true);
        // Only a change counts, so the initially shown time is not accepted until the user moves
        // the picker at least once.
        timePicker.setOnTimeChangedListener((timePicker1, hour, min) -> {
                timePickerValueChosen = true; // switch to true once something has been chosen
            });
        // Severity is 0 to 4 whole stars; prepareEmail puts it in the subject, e.g. "3/4".
        ratingBar.setNumStars(4);
        ratingBar.setMax(4);
        ratingBar.setStepSize(1f);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.error_report);
        builder.setView(inflatedLayout);

        //place dummy event handler in order to prevent the dialog form closing on button click since we don't know what the user input is first
        builder.setPositiveButton(R.string.send,null);
        // Created but not shown, so the positive button is only available once the show listener
        // runs.
        AlertDialog sendReportPromptDialog = builder.create();

        //override the dummy event handler so we are able to check user input
        sendReportPromptDialog.setOnShowListener(dialogInterface -> {

            // Replacing the button's click listener keeps the dialog open when validation fails; a
            // listener set through the builder would always dismiss it.
            final Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            //disable button on startup
            sendReportButton = button;
            // Starts disabled; the text watcher and the checkbox are what turn it on.
            sendReportButton.setEnabled(false);

            // set up listener for actual sending of mail
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String recipient = editTextRecipientEmail.getText().toString();
                    // Checked in order: time chosen, then recipient. The dialog is dismissed and
                    // the listener notified only after the mail intent has been started.
                    if (timePickerValueChosen) {
                        // The recipient must be non-blank, contain '@' and not belong to the one
                        // excluded mail domain.
                        if (!StringUtils.isBlank(recipient) && recipient.contains("@") && !recipient.contains("@vendor.example")) {
                            prepareEmail(recipient);
                            dialogInterface.dismiss();
                            if (dialogListener != null) {
                                dialogListener.dialogSubmitted();
                            }
                        } else {
                            ApagerApp.showDialogWithNeutralButton(ErrorReportDialogHelper.this.context, ErrorReportDialogHelper.this.context.getString(R.string.errorreportdialog_dialog_recipient_field_invalid));
                        }
                    } else {
                        ApagerApp.showDialogWithNeutralButton(ErrorReportDialogHelper.this.context, ErrorReportDialogHelper.this.context.getString(R.string.errorreportdialog_dialog_notimechosen_text));
                    }
                }

                // Minutes are zero-padded, hours are not, e.g. 9 and 5 give "9:05".
                private String getTimerPickerTime(final TimePicker timePicker) {
                    int minutes = timePicker.getCurrentMinute();
                    String minutesStr;
                    if (minutes < 10)
                    {
                        minutesStr = "0" + minutes;
                    } else {
                        minutesStr = String.valueOf(minutes);
                    }
                    return timePicker.getCurrentHour() + ":" + minutesStr;
                }

                private void prepareEmail(String recipient) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                    // Truncated to a whole number; with step size 1 the rating is whole already.
                    String rating = (int)ratingBar.getRating() + "/4";
                    String subject = context.getString(R.string.error_report_mail_subject) + " " + rating;
                    String incidentTime = getTimerPickerTime(timePicker);
                    String incidentDescription = input.getText().toString();

                    // get email that user has entered to his preferences, together with a proper prompt
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Empty string when the user has not stored an address.
                    String emailAddressInPrefs = sharedPreferences.getString("user_email", "");
                    String emailAddressPrompt = context.getString(R.string.error_report_registered_email_address);

                    String body = context.getString(R.string.error_report_info_text_for_sysadmin) + "\n\n" + emailAddressPrompt + " " + emailAddressInPrefs + "\n\n" + context.getString(R.string.error_report_incident_time) + incidentTime + "\n" +
                            context.getString(R.string.error_report_incident_description) + incidentDescription;
                    body += "\n\n" + deviceInfo;

                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    // From N on, the zip is shared through the FileProvider with authority
                    // "<package>.provider"; the ClipData carries the same URI so the read grant
                    // below applies to it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", zipFile);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        emailIntent.setClipData(new ClipData(context.getString(R.string.error_report), new String[] {"application/zip"}, new ClipData.Item(fileUri)));
                    } else { // if API version < N
                        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + zipFile));
                    }
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                    // Lets the chosen mail app read the attached zip.
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(emailIntent, context.getString(R.string.error_report_intent_chooser_title));
                    context.startActivity(chooser);
                    Toast.makeText(context, R.string.errorreport_please_select_email_app, Toast.LENGTH_SHORT).show();
                }
            });

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    // Below the minimum the label shows progress, e.g. 42 typed characters give
                    // "(42/min. 100)" after the submit text.
                    if (editable.length() < MIN_CHARS_FOR_REPORT) {
                        sendReportButton.setText(String.format(Locale.getDefault(), "%s (%d/min. %d)", context.getString(R.string.error_report_submit), editable.length(), MIN_CHARS_FOR_REPORT));
                        descriptionIsLongEnough = false;
                        sendReportButton.setEnabled(false);
                    } else {
                        sendReportButton.setText(context.getString(R.string.error_report_submit));
                        descriptionIsLongEnough = true;
                        // Reaching the length enables send only if the FAQ box is ticked as well.
                        if (checkBoxFAQread.isChecked()) {
                            sendReportButton.setEnabled(true);
                        }
                    }
                }
            });

        });

        // Showing the dialog runs the show listener above, which wires up the send button.
        sendReportPromptDialog.show();

    }

    /**
     * Writes string information directly to a file in the aPagerDir as preparation for sending an error report e-mail
     * @param infoToWrite the string to write to the targetFile
     * @param targetFileName the name of the file to write to
     * @return a file object pointing to the written file, null if nothing was written
     */
    private File writeStringInformationToErrorReportDirectory(String infoToWrite, String targetFileName) {
        // sicherstellen, dass hier auch überhaupt was geschrieben werden soll
        if (StringUtils.isNotBlank(infoToWrite)) {
            // write the info to file in directory aPagerDir
            File targetFile = new File(this.aPagerDir, targetFileName);
            // FileWriter overwrites a file of the same name. Any exception yields null, and the
            // report goes on without this file.
            try {
                try (FileWriter fileWriter = new FileWriter(targetFile)) {
                    fileWriter.append(infoToWrite);
                    fileWriter.flush();
                }
                return targetFile;
            } catch (Exception e) {
                MyLogger.e(TAG, "Could not write device information file to internal storage: " + targetFile.getAbsolutePath());
            }
            return null;
        } else {
            MyLogger.e(TAG, "String to write was empty or null. Cannot write to file: " + targetFileName);
            return null;
        }
    }

    /**
     * Every file passed in is deleted; a failed delete is only logged and does not stop the
     * report.
     */
    private void deleteAllPlaintextLogfiles(ArrayList<File> processedFiles) {
        boolean success;
        String msg;

        // die zuvor erstellten Text-Logdateien wieder löschen, nur noch die Zip-Datei behalten
        for (File file: processedFiles) {
            success = file.delete();
            msg = String.format("file '%s' %s", file, success ? "deleted" : "not deleted");
            MyLogger.d(TAG, msg);
        }

    }

    private File zipLogFiles(ArrayList<File> files) {
        // Kompressions-Code
        try {
            // Any earlier zip is removed first so addFiles builds a fresh archive instead of
            // adding to the old one.
            File zippedLogFile = new File(this.aPagerDir, "errorlog.zip");
            zippedLogFile.delete();

            ZipFile zipFile = new ZipFile(zippedLogFile);
            ZipParameters zipParams = new ZipParameters();

            // Every entry is deflated at normal level and AES-256 encrypted.
            zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            zipParams.setEncryptFiles(true);
            zipParams.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            zipParams.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            zipParams.setPassword("ZIP_PASSWORD_PLACEHOLDER");

            zipFile.addFiles(files, zipParams);
            return zippedLogFile;
        } catch (ZipException e) {
            // On failure the user gets a toast and null is returned.
            Toast.makeText(this.context, R.string.error_zipping_files_failed_toast_msg, Toast.LENGTH_LONG).show();
            MyLogger.logUncaughtException("error while trying to zip files", e);
            MyLogger.e(TAG, "error while trying to zip files", e);
        }
        return null;
        // Ende Kompressions-Code
    }

    /**
     *  takes over the job to read technical data from the device and prints information about it to a string
     * @return a string with information about the device
     */
    private String getDeviceInfo() {
        // The same text goes into deviceInfo.txt and is appended to the mail body.
        StringBuilder deviceInfo = new StringBuilder();

        // read and parse device information, the result is saved into a file in the aPagerDir. Device info is used when sending the error report mail
        deviceInfo.append("Device Info:\n");
        deviceInfo.append("------------\n");
        deviceInfo.append("release: ").append(Build.VERSION.RELEASE).append("\n");
        deviceInfo.append("sdk_int: ").append(Build.VERSION.SDK_INT).append("\n");
        deviceInfo.append("manufacturer: ").append(Build.MANUFACTURER).append("\n");
        deviceInfo.append("model: ").append(Build.MODEL).append("\n");

        // get version information if available from us
        PackageManager pm = this.context.getPackageManager();
        try {
            // Version code and name are left out when the package lookup fails.
            PackageInfo pInfo = pm.getPackageInfo(this.context.getPackageName(), 0);
            deviceInfo.append("Versionscode: ").append(pInfo.versionCode).append("\n");
            deviceInfo.append("Versionsname: ").append(pInfo.versionName).append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            // version information is left out if the package cannot be found
        }

        return deviceInfo.toString();
    }

    /**
     *  goes through the files that are stored in the internal storage of our app and deletes all older than 3 days
     * @return ArrayList of the remaining log files of the last three days
     */
    private ArrayList<File> readStoredLogFiles() {
        // Flushes buffered log lines to file; the short sleep gives the write time to finish
        // before the files are listed.
        MyLogger.flushFileForErrorDialog();

        // wait a bit for writing to finish
        try {Thread.sleep(200); } catch (InterruptedException e) { /* ignore */ }

        // default: filter log on last three days
        Calendar calendar = Calendar.getInstance();
        // The cut-off keeps the current time of day, and a file's date parses to midnight, so a
        // file is kept only if its midnight lies after the cut-off. At 15:00 on day 10 the cut-off
        // is 15:00 on day 7: files of days 8, 9 and 10 stay, day 7 is deleted.
        calendar.add(Calendar.DATE, -3);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date dateLastPossibleLogfile = new Date(calendar.getTimeInMillis());
        MyLogger.i(TAG, "oldest log file to use: " + dateFormat.format(calendar.getTimeInMillis()));

        final String logfileSuffix = "-log.txt";
        // Lists the app's private files; only names containing "-log.txt" are considered.
        String[] logfileNames = this.context.fileList();
        ArrayList<File> foundLogFiles = new ArrayList<>();

        for (String curFileName :logfileNames) {
            if (curFileName.contains(logfileSuffix)) {
                // Holds only the bare name, not a path; writeLogFilesToSDCard reopens it by name
                // through openFileInput.
                File curFile = new File(curFileName);

                // filename convention: "dd-MM-yyyy-log.txt" -> remove '-log.txt' to get the date
                String logDateStr = curFileName.replace(logfileSuffix, "");
                Date logDate = stringToDate(logDateStr);
                // Unparseable names and files at or before the cut-off are deleted from private
                // storage, not merely skipped.
                if (logDate == null || !logDate.after(dateLastPossibleLogfile)) {
                    this.context.deleteFile(curFileName);
                    MyLogger.i(TAG, "deleted old log file: " + curFileName);
                } else {
                    foundLogFiles.add(curFile);
                }
            }
        }

        return foundLogFiles;
    }

    /**
     * parses a date as a string into a Date object, time is set as 00:00:00
     * @param dateStr the string representation of the date (expected format is dd-MM-yyyy)
     * @return Date object representing 00:00:00 o'clock on the supplied date, null if date could not be parsed
     */
    public static Date stringToDate(String dateStr) {
        // Uses the default time zone, so the result is local midnight of the given day.
        DateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        Date date = null;
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            MyLogger.e(TAG, "could not parse to date:" + dateStr);
        }
        return date;
    }

    /**
     * Copies each private log line by line into aPagerDir under the same name, overwriting. A file
     * that fails is skipped with a toast while the rest are still copied, so the result can be
     * shorter than the input or empty.
     */
    private ArrayList<File> writeLogFilesToSDCard(ArrayList<File> logFilesStoredInPrivateFilesDir) {

        BufferedReader in = null;
        BufferedWriter out = null;
        ArrayList<File> filesOnExtStorage = new ArrayList<>();

        //create folder if it does not exist
        this.aPagerDir.mkdirs();

        for (File curFile: logFilesStoredInPrivateFilesDir) {
            File logFileExtern = new File(this.aPagerDir, curFile.getName());

            MyLogger.d(TAG, "path to log file: "+logFileExtern);

            try {
                // write files to our private external files directory for the logs coming from our internal files directory
                out = new BufferedWriter(new FileWriter(logFileExtern, false));
                in = new BufferedReader(new InputStreamReader(this.context.openFileInput(curFile.getName())));

                // readLine drops line endings; newLine writes the platform separator in their
                // place.
                for(String buf; (buf = in.readLine()) != null;) {
                    out.write(buf);
                    out.newLine();
                }

                MyLogger.i(TAG, "Logdatei geschrieben");
                // Datei hinzufügen
                filesOnExtStorage.add(logFileExtern);

            } catch (IOException e) {
                MyLogger.e(TAG,"Fehler beim Lesen des Logs / Schreiben in Datei", e);
                Toast.makeText(this.context, String.format(this.context.getString(R.string.error_report_error_writing_log_formatted), e.getMessage() != null ? "(" + e.getMessage() + ")" : ""), Toast.LENGTH_LONG).show();
            } finally {
                // Closes the streams of this iteration; in and out are reused for the next file.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // ignore this
                }

            }
        }
        return filesOnExtStorage;
    }
}
