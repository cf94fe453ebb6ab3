/*
 * Second registration step. The user types a short code from an email, and it must match the first
 * three characters of the auth ID stored in the default preferences. On a match, a background task
 * asks the server's /pushDevice endpoint for this device's record using the stored email and the
 * full auth ID. If the server reports the device as authenticated, the task stores the device ID,
 * clears the email-validation flag, records license state for CLIENT licenses, and changes the
 * buttons so that only starting the app stays enabled. getDeviceInfo, returnToRegistration and
 * startApp take a View so that layout onClick attributes can bind them.
 */
package org.lorrefen.apager.android2.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.ELicenseType;
import org.lorrefen.apager.android2.model.PushDeviceData;
import org.lorrefen.apager.android2.services.helper.KeyboardHelper;

public class RegistrationEmailValidationActivity extends ApagerActivity {

	/**
	 * Extra key that startApp sets to true on the intent for StartActivity.
	 */
	public static final String ASK_ABOUT_ADMIN_INFORMATION = "ask_about_admin_information";
	/** The logging tag */
	private static final String TAG = RegistrationEmailValidationActivity.class.getName();

	/** The preferences. */
	private SharedPreferences preferences;

	/** The edit text to enter the auth id. */
	private EditText editText_authId;

	/** Button to confirm credentials. */
	private Button button_Confirm;

	/** Button to start the App. */
	private Button button_StartApp;

	private Button button_returnToRegistration;

	private TextView textViewLicenseInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_email_validation);

		// Keeps the screen on while this activity is in front.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setupView();

		// getDeviceInfo reads this field, so it must be assigned here in onCreate before any click
		// can happen.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Looks up the views of the layout.
	 */
	private void setupView() {
		editText_authId = (EditText) findViewById(R.id.editText_authId);
		button_Confirm = (Button) findViewById(R.id.buttonConfirmReg);
		button_StartApp = (Button) findViewById(R.id.button_startApp);
		button_returnToRegistration = (Button) findViewById(R.id.button_returnToRegistration);

		textViewLicenseInfo = (TextView) findViewById(R.id.textViewLicenseInfo);
		// INVISIBLE keeps the view's layout space; onPostExecute makes it visible only after
		// handling a CLIENT license.
		textViewLicenseInfo.setVisibility(View.INVISIBLE);
	}

	/**
	 * to be called by the button from xml via the onClick field. This Method
	 * checks whether the code entered equals the first three characters of the
	 * stored auth id and then fetches the device status from the server
	 */
	public void getDeviceInfo(View view) {
		KeyboardHelper.hideKeyboard(RegistrationEmailValidationActivity.this);

		final String editTextAuthId = editText_authId.getText().toString();
		final String authIdFromEmail = preferences.getString("sensitive_pref_key_user_provided_authID", "");

		if (editTextAuthId.equals("")) {
			Toast.makeText(RegistrationEmailValidationActivity.this,
					R.string.toast_email_validation_activity_field_may_not_be_empty, Toast.LENGTH_SHORT).show();
		} else if (!authIdFromEmail.equals("") && StringUtils.left(authIdFromEmail, 3).equalsIgnoreCase(editTextAuthId)) {
			// The full stored auth ID is sent, not the three-character code the user typed.
			new GetDeviceStatusAsyncTask(RegistrationEmailValidationActivity.this, authIdFromEmail).execute();
		} else {
			MyLogger.e(TAG, "wrong authIdFromEdittext entered by user");
			Toast.makeText(RegistrationEmailValidationActivity.this, R.string.toast_email_validation_activity_auth_code_wrong,
					Toast.LENGTH_LONG).show();
		}
	}

	public void returnToRegistration(View v) {
		Intent i = new Intent(this, RegistrationActivity.class);
		// The new RegistrationActivity stays out of the back stack, and CLEAR_TOP removes
		// activities above an existing instance.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void startApp(View v) {
		Intent startActivityIntent = new Intent(this, StartActivity.class);
		startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityIntent.putExtra(ASK_ABOUT_ADMIN_INFORMATION, true);
		startActivity(startActivityIntent);
	}

	/**
	 * Get actual status of the device which was authenticated via e-mail on
	 * server
	 * 
	 */
	private class GetDeviceStatusAsyncTask extends AsyncTask<Void, Void, PushDeviceData> {

		/**
		 * Hides the outer TAG so that log lines name the task class.
		 */
		private final String TAG = GetDeviceStatusAsyncTask.class.getName();
		private Context context;

		private SharedPreferences prefs;
		private String email;
		private String authId;

		public GetDeviceStatusAsyncTask(Context context, String authId) {
			this.context = context;
			this.authId = authId;

			// The email is read once, at construction on the UI thread; it is empty when none is
			// stored.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			email = prefs.getString("user_email", "");

		}

		@Override
		protected PushDeviceData doInBackground(Void... strings) {
			PushDeviceData pushDevice = null;
			HttpURLConnection connection = null;

			try {
				// The email and auth ID are URL-encoded, and the device type is always ANDROID.
				URL url = new URL(String.format(ApagerApp.getAppEngineBaseURI(context) + "/pushDevice?email=%s&deviceType=%s&authentificationId=%s",
						URLEncoder.encode(email, "UTF-8"), "ANDROID", URLEncoder.encode(authId, "UTF-8")));
				// the auth id is left out of the log
				MyLogger.d(TAG, "GetDevice Info from server, with url: " + String.format(ApagerApp.getAppEngineBaseURI(context)
						+ "/pushDevice?email=%s&deviceType=%s", email, "ANDROID"));
				connection = (HttpURLConnection) url.openConnection();

				// getResponseCode sends the request. Only 200 leads to parsing; any other code
				// leaves pushDevice null and ends in the failure toast.
				int response = connection.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					MyLogger.i(TAG, "Get Device was successful");

					InputStream is = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuffer jsonStringBuffer = new StringBuffer();

					String line;
					// readLine strips line breaks, which does not change the JSON's meaning.
					while ((line = reader.readLine()) != null) {
						jsonStringBuffer.append(line);
					}
					reader.close();
					String jsonFromServerString = jsonStringBuffer.toString();

					// resolve returned JSON
					Gson g = new Gson();
					pushDevice = g.fromJson(jsonFromServerString, PushDeviceData.class);

					// shared prefs are saved later after we check validation

				} else if (response == HttpURLConnection.HTTP_BAD_REQUEST) {
					MyLogger.e(TAG, "Get Device Info failed (400)");

				} else {
					MyLogger.e(TAG, "Get Device Info failed with unexpected error code: " + response);
				}

			} catch (IOException e) {
				// Covers network failures and the URL-encoding errors above; the task then returns
				// null.
				MyLogger.e(TAG, "Get Device Info failed: " + e.getMessage(), e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return pushDevice;
		}

		@Override
		protected void onPostExecute(PushDeviceData pushDevice) {
			// A null result and a device that is not authenticated both end in the same failure
			// toast.
			if (pushDevice != null
					&& pushDevice.isAuthentificated()) {
				// commit deviceID to shared preferences
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("email_validation_necessary", false);
				editor.putString("gae_db_device_id", pushDevice.getId().toString());
				editor.commit();
				
				
				// Other license types skip license bookkeeping, and the license text stays
				// invisible.
				if ( pushDevice.getLicenseType().equals(ELicenseType.CLIENT) ) {
					// A zero end timestamp and an end timestamp already past both count as no
					// license; for example, an end of now minus one millisecond takes this branch.
					if (pushDevice.getTimestampEndValidLicense() == 0 || pushDevice.getTimestampEndValidLicense() <= System.currentTimeMillis()) {
						// no valid license yet
						MyLogger.i(TAG, "new device with no active license");
						textViewLicenseInfo.setText(R.string.textview_licenseinfo_no_license_yet);

						SharedPreferences.Editor busEdit = prefs.edit();
						// -1 is stored for both the license end and the last check when there is
						// no active license.
						busEdit.putLong("lic_end_ts", -1);
						busEdit.putLong("lic_last_chk_long", -1);
						busEdit.putBoolean("sensitive_lic_may_proceed", false);
						busEdit.commit();
					} else {
						// Formats the epoch-millisecond end time as a long date with a medium time
						// in the device locale.
						String translatedDate = DateFormat
								.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault())
								.format(pushDevice.getTimestampEndValidLicense());
						MyLogger.i(TAG, "re-registered device with active license: " + translatedDate);
						textViewLicenseInfo.setText(getString(R.string.textview_licenseinfo_formatstring, translatedDate));

						SharedPreferences.Editor busEdit = prefs.edit();
						busEdit.putLong("lic_end_ts", pushDevice.getTimestampEndValidLicense());
						// Records this moment as the last successful license check.
						busEdit.putLong("lic_last_chk_long", System.currentTimeMillis());
						busEdit.putBoolean("sensitive_lic_may_proceed", true);
						busEdit.commit();
					}

					textViewLicenseInfo.setVisibility(View.VISIBLE);
				}

				button_Confirm.setEnabled(false); // user only needs this button
													// one time
				button_StartApp.setEnabled(true);

				// Once validated, the user can only go forward through the start button.
				button_returnToRegistration.setEnabled(false);

				Toast.makeText(context, R.string.registration_email_act_validation_successful, Toast.LENGTH_LONG).show();

			} else {
				// The confirm button stays enabled, so the user can correct the code and try
				// again.
				Toast.makeText(context, R.string.registration_email_act_validation_failed_toast, Toast.LENGTH_LONG).show();
			}
		}
	}
}
