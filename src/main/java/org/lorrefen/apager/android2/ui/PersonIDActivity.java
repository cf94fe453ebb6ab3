/*
 * Lets the user set a person ID and shared secret, either by scanning a code with the ZXing
 * integrator or by opening a link that carries both as query parameters. Both routes check the
 * pair on a background CheckPersonIDTask through AvailabilityHelperFE2 before anything is stored.
 * A scanned pair is stored as soon as the check succeeds. A link-provided pair is only shown in
 * the email panel, and is stored when the user taps apply. storePersonID writes the pair to the
 * "additional" preferences and the server-returned name to the default preferences, then
 * refreshGUI redraws the status from those preferences.
 */
package org.lorrefen.apager.android2.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AvailabilityDataFE2;
import org.lorrefen.apager.android2.model.AvailabilityException;
import org.lorrefen.apager.android2.services.helper.AvailabilityHelperFE2;

public class PersonIDActivity extends ApagerActivity {
	/**
	 * Passed to the integrator and compared in onActivityResult, so only results of this scan are
	 * parsed.
	 */
	public static final int REQUEST_CODE_SCAN_PERSON_ID = 1337;
	public static final String TAG = PersonIDActivity.class.getName();

	/**
	 * Keys in the "additional" preferences; both are written by storePersonID, and only
	 * PREF_PERSON_ID is read back here, by refreshGUI.
	 */
	public static final String PREF_PERSON_ID = "PREF_PERSON_ID";
	public static final String PREF_PERSON_ID_SHAREDSEC = "PREF_PERSON_ID_SHAREDSEC";

	private Button button_scanPersonID;
	private Button button_applyPersonIdFromEmail;
	private Button button_declinePersonIdFromEmail;
	private TextView textView_error;
	private TextView textView_personID;
	private TextView textView_personIDfromEmail;
	private ImageView imageViewPersonIDStatus;

	/**
	 * Reloaded by refreshGUI from preferences; onActivityResult declares a local of the same name
	 * that hides it.
	 */
	private String personID;
	/**
	 * These three are set only by CheckPersonIDTask after a successful check of a link-provided
	 * pair, and are read by the apply button; until then they are null.
	 */
	private String personIDFromEmail;
	private String sharedSecFromEmail;
	private AvailabilityDataFE2 responseFromEmail;
	private View layoutIDfromEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_id);
		getSupportActionBar().setTitle(R.string.personid_activity_title);

		// setupView must run first because refreshGUI writes into the views it looks up; the email
		// check comes last and may show the email panel once the task finishes.
		setupView();
		refreshGUI();
		checkIfCalledFromEmail();
	}
	
	/**
	 * Check whether the Activity was called from a link in an email
	 */
	private void checkIfCalledFromEmail() {
		Uri data = this.getIntent().getData();
		if ( null != data){
			String personIdfromURL = data.getQueryParameter("id");
			String sharedSecretFromURL = data.getQueryParameter("sharedSecret");
			// Both parameters must be non-blank; a link with an id but no sharedSecret starts no
			// check and leaves the screen unchanged.
			if ( StringUtils.isNotBlank(personIdfromURL) && StringUtils.isNotBlank(sharedSecretFromURL)) {
				// True keeps the checked pair waiting for the user's confirmation instead of
				// storing it.
				new CheckPersonIDTask(personIdfromURL, sharedSecretFromURL, true).execute();
			}
		}
	}

	private void refreshGUI() {
		SharedPreferences prefsAdditional = getSharedPreferences("additional", Context.MODE_PRIVATE);
		SharedPreferences prefsDefault = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// The empty default makes a missing key take the same "no ID yet" branch as a blank stored
		// value.
		personID = prefsAdditional.getString(PREF_PERSON_ID,"");
		if (StringUtils.isBlank(personID)) {
			textView_personID.setText(R.string.personIdActivity_no_id_stored_yet);
			imageViewPersonIDStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_warning_orange));
		}else {
			// The display name written by storePersonID is preferred, and the raw ID is shown only
			// when no name is stored.
			String displayName = prefsDefault.getString("pref_key_feedback_display_name","");
			if (StringUtils.isNotEmpty(displayName)) {
				textView_personID.setText(displayName);
			}else {
				textView_personID.setText(personID);
			}
			imageViewPersonIDStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_circle_green));
		}
	}

	private void setupView() {
		imageViewPersonIDStatus = (ImageView) findViewById(R.id.imageView_personIDStatus);
		textView_personID = (TextView) findViewById(R.id.textView_personID);
		textView_personIDfromEmail = (TextView) findViewById(R.id.textViewPersonIDFromEmail);
		textView_error = (TextView) findViewById(R.id.textView_error);

		button_scanPersonID = (Button) findViewById(R.id.button_scan_person_id);
		button_scanPersonID.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textView_error.setVisibility(View.GONE);
				IntentIntegrator integrator = new IntentIntegrator(PersonIDActivity.this);
				integrator.setRequestCode(REQUEST_CODE_SCAN_PERSON_ID);
				integrator.initiateScan();
			}
		});

		// controls for the case the activity is called from a link in an email
		layoutIDfromEmail = findViewById(R.id.relLayout_email);

		button_applyPersonIdFromEmail = (Button) findViewById(R.id.buttonApplyPersonIdFromEmail);
		button_applyPersonIdFromEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the response of the check, so the display name matches the new ID. The
				// fields are filled only after a successful check.
				storePersonID(personIDFromEmail, sharedSecFromEmail, responseFromEmail);
			}
		});

		button_declinePersonIdFromEmail = (Button) findViewById(R.id.buttonDeclinePersonIdFromEmail);
		button_declinePersonIdFromEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutIDfromEmail.setVisibility(View.GONE);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for any other request code becomes null and is ignored.
		IntentResult res = requestCode == REQUEST_CODE_SCAN_PERSON_ID ? IntentIntegrator.parseActivityResult(resultCode, data) : null;
		if (res != null) {
			String personIdAndSharedSecret = res.getContents();
			// Exactly two parts are required: "abc;xyz" passes, while "abc" or "a;b;c" fails.
			// Java's split drops trailing empty strings, so "abc;" gives one part and fails, but
			// ";xyz" gives two parts and passes.
			if (null == personIdAndSharedSecret ||  !personIdAndSharedSecret.contains(";") || personIdAndSharedSecret.split(";").length != 2) {
				Toast.makeText(this, getString(R.string.no_person_id_scanned), Toast.LENGTH_LONG).show();
				MyLogger.i(TAG,"Scanned malformed person ID: " + personIdAndSharedSecret);
				this.textView_error.setVisibility(View.VISIBLE);
				this.textView_error.setText(R.string.errortext_personid_invalid);
				
			} else {
				// Trimming after validation removes outer whitespace, so it cannot reach the
				// stored ID or secret.
				personIdAndSharedSecret = personIdAndSharedSecret.trim();
				
				if (requestCode == REQUEST_CODE_SCAN_PERSON_ID) {

					List<String> idItemsList = Arrays.asList(personIdAndSharedSecret.split(";"));
					String personID = idItemsList.get(0);
					String sharedSecret = idItemsList.get(1);

					if (ApagerApp.devMode) {
						Toast.makeText(this, String.format("ID %s : SS %s", personID, sharedSecret), Toast.LENGTH_LONG).show();
					}
					// False means a successful check stores the pair immediately, with no
					// confirmation panel.
					new CheckPersonIDTask(personID, sharedSecret, false).execute();
				}
			}

		}

	}

	/**
	 * Called from the task for scanned pairs and from the apply button for link-provided pairs.
	 * The response may be null, and then the stored display name is left as it was.
	 */
	private void storePersonID(String personIdString, String sharedSecretString, AvailabilityDataFE2 response) {
		SharedPreferences pref = getSharedPreferences("additional", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(PREF_PERSON_ID, personIdString);
		edit.putString(PREF_PERSON_ID_SHAREDSEC, sharedSecretString);
		
		// The display name is written only when a server response is given.
		if (null != response ) {
			SharedPreferences.Editor editDefault = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editDefault.putString("pref_key_feedback_display_name", response.getName());
			editDefault.commit();
		}
		// Committed synchronously, so refreshGUI below reads the new ID back from preferences.
		edit.commit();
		MyLogger.i(TAG, String.format("Stored person ID '%s' with first 3 characters of shared secret '%s'", personIdString, StringUtils.left(sharedSecretString,3)));
		Toast.makeText(this, getString(R.string.person_id_successfully_imported), Toast.LENGTH_LONG).show();
		this.refreshGUI();
	}

	/**
	 * Verifies an ID and secret pair against the server off the UI thread. onPostExecute runs on
	 * the UI thread, so it can touch views and the activity's fields.
	 */
	private class CheckPersonIDTask extends AsyncTask<Void, Void, Boolean> {

		private Gson gson = new Gson();
		private String personIDlocal;
		private String sharedSecretLocal;
		private boolean needsConfirmation;

		private AvailabilityDataFE2 response;

		public CheckPersonIDTask(String personID, String sharedSecret, boolean needsConfirmation) {
			super();
			this.personIDlocal = personID;
			this.sharedSecretLocal = sharedSecret;
			this.needsConfirmation = needsConfirmation;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false when the helper throws AvailabilityException, and in that case response
			// stays null.
			Boolean success = false;
			String responseString;
			try {
				responseString = AvailabilityHelperFE2.doGetAvailabilityWithSpecifiedPersonID(PersonIDActivity.this, personIDlocal, sharedSecretLocal);
				response = gson.fromJson(responseString, AvailabilityDataFE2.class);
				success = true;
			} catch (AvailabilityException e) {
				MyLogger.e(TAG, String.format("Error while trying to check personID %s for validity", personIDlocal), e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure nothing is stored and the email panel is not changed; only a toast is
			// shown.
			if (result){
				if (!needsConfirmation) {	
					storePersonID(personIDlocal, sharedSecretLocal, response);
				} else {
					// Shows the panel and stashes the pair and the response for the apply button's
					// storePersonID call.
					layoutIDfromEmail.setVisibility(View.VISIBLE);	
					textView_personIDfromEmail.setText(personIDlocal);
					personIDFromEmail = personIDlocal;
					sharedSecFromEmail = sharedSecretLocal;
					responseFromEmail = response;
				}
			} else {
				Toast.makeText(PersonIDActivity.this, R.string.person_id_invalid_please_contact_admin, Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	

}
