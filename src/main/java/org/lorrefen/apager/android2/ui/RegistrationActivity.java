/*
 * Lets the user pick one of the device's Google accounts and a license type, then starts push
 * registration and waits for the result. Every resume rebuilds the account radio list through
 * createRadioGroupEmails. That method first obtains the GET_ACCOUNTS permission and, on Android 8
 * and later, Google account access, and calls itself again once either step succeeds. The radio
 * listener records the choice in selectedAccount and accountSelected. onClickNext checks the
 * choice, connectivity and the spinner before saving the product type. performGCMRegistration
 * hands the account to FCMRegistrationHelper and shows a progress dialog that only the success and
 * error receivers close.
 */
package org.lorrefen.apager.android2.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper;
import org.lorrefen.apager.android2.ui.helper.FCMRegistrationHelper;
import org.lorrefen.apager.android2.ui.helper.PrefKey;
import org.lorrefen.apager.android2.util.PlayServicesHelper;

public class RegistrationActivity extends ApagerActivity {
	private static final String TAG = RegistrationActivity.class.getName();
	private SharedPreferences prefs;
	/**
	 * Text of the checked radio button; reset to null on every rebuild of the list and stored as
	 * user_email when registration starts.
	 */
	private String selectedAccount;

	private TextView noAccountsWarning;

	/**
	 * Request code for the Play services consent screen launched by handleAuthResult;
	 * onActivityResult reacts only to this code.
	 */
	private static final int AUTH_PERMISSION_REQUEST = 4443;
	/**
	 * Request code for the GET_ACCOUNTS prompt; onRequestPermissionsResult ignores results
	 * carrying any other code.
	 */
	private static final int PERMISSION_REQUEST_CODE = 4531;

	/**
	 * Set by the background access request; while it is false on Android 8 and later,
	 * createRadioGroupEmails asks for access instead of listing accounts.
	 */
	private boolean googleAccountAccessGranted = false;

	private RadioGroup radioGroup;

	private Button buttonNext;
	private ProgressDialog progressDialog;

	private Spinner spinnerLicenseType;


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		this.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.title_registration_action_bar);
		prefs = PreferenceManager.getDefaultSharedPreferences(RegistrationActivity.this);
		setUpView();
		PlayServicesHelper.checkPlayServices(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLogger.i(TAG, "onResume()");

			// Rebuilding on every resume picks up the return from the permission or consent
			// screens and any newly added accounts, and it also discards any earlier choice.
			createRadioGroupEmails();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result array means the request was interrupted, so nothing happens; the next
		// resume asks again.
		if (requestCode != PERMISSION_REQUEST_CODE || grantResults.length <= 0) {
			return;
		}

		boolean allGranted = true;
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				allGranted = false;
				break;
			}
		}

		// One denial is enough to stop here; Next stays disabled because createRadioGroupEmails
		// disabled it before asking.
		if (!allGranted) {
			// User did not accept the requested permissions
			MyLogger.i(TAG, "User did not grant all permissions");

			Toast.makeText(this, R.string.permissions_required_title, Toast.LENGTH_SHORT)
					.show();

			return;
		}

		// Permissions granted
		createRadioGroupEmails();
	}

	private void createRadioGroupEmails() {
		MyLogger.i(TAG, "createRadioGroupEmails()");

		int permission = ActivityCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.GET_ACCOUNTS);

		// Next is disabled before prompting so that registration cannot start without an account
		// list.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			buttonNext.setEnabled(false);

			// When a rationale is due, the request waits until the user confirms the dialog, and
			// cancelling the dialog closes the activity.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.permissions_required_title)
						.setMessage(R.string.permission_get_accounts_required)
						.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
							// User did not want to supply account info
							finish();
						})
						.setPositiveButton(R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_CODE))
						.show();
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_CODE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !googleAccountAccessGranted) {
			// Starting with Android 8, the first access is requested using an activity explicitely
			RxMethodHelper.runActionOnBackgroundThreadAsCompletable(this::requestGoogleAccountAccess)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(() -> createRadioGroupEmails(), this::handleAuthResult);
			// When the background call completes, the method runs again and sees the updated flag;
			// a thrown error goes to handleAuthResult instead.
			return;
		}

		// Starting with an empty array lets a missing AccountManager fall through to the
		// no-accounts warning; only accounts of type com.google are listed.
		Account[] accounts = new Account[0];
		AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
		if (accountManager != null)
			accounts = accountManager.getAccountsByType("com.google");

		if (accounts.length == 0) {
			// No accounts. The user cannot register. So we display a warning and make the next look disabled
			noAccountsWarning.setVisibility(View.VISIBLE);
			buttonNext.setEnabled(false);
			return;
		}
		noAccountsWarning.setVisibility(View.GONE);
		buttonNext.setEnabled(true);
		// clearCheck fires the listener with NO_ID, which the listener ignores; the resets that
		// follow force a fresh choice after every rebuild.
		radioGroup.clearCheck();
		radioGroup.removeAllViews();
		accountSelected = false;
		selectedAccount = null;
		// Each button gets a fixed id so the checked id can be resolved back to its button; for
		// example, three accounts get 30001, 30002 and 30003.
		int i = 30000; // IDs of the generated radio buttons start above this value
		for (Account account : accounts) {
			i++;

			RadioButton r = new RadioButton(this);
			r.setText(account.name);
			r.setId(i);

			radioGroup.addView(r);
		}
	}

	/**
	 * Only a UserRecoverableAuthException can be resolved by the user, so its intent is launched
	 * under AUTH_PERMISSION_REQUEST; any other error is only logged.
	 */
	private void handleAuthResult(Throwable throwable) {
		// Call activity to handle the exception
		if (throwable instanceof UserRecoverableAuthException) {
			UserRecoverableAuthException authException = (UserRecoverableAuthException) throwable;

			startActivityForResult(
					authException.getIntent(),
					AUTH_PERMISSION_REQUEST);
		} else {
			MyLogger.e(TAG, "Cannot request Google Account Access", throwable);
		}
	}

	/**
	 * Called on a background thread through RxMethodHelper because the Play services call blocks;
	 * any exception it throws reaches handleAuthResult.
	 */
	private void requestGoogleAccountAccess() throws Exception {
		// If permissions have not yet been requested, request permission to access Google accounts.
		googleAccountAccessGranted = GoogleAuthUtil.requestGoogleAccountsAccess(RegistrationActivity.this);
		MyLogger.i(TAG, "googleAccountAccessGranted: " + googleAccountAccessGranted);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelling consent closes registration; on acceptance nothing is done here because the
		// following onResume rebuilds the account list.
		if (requestCode == AUTH_PERMISSION_REQUEST) {
			MyLogger.i(TAG, "Google Auth Permission Result");
			if (resultCode == RESULT_CANCELED) {
				// user cancelled auth request
				MyLogger.w(TAG, "User Cancelled Play Services Auth Request. Closing Registration Activity now");
				finish();
			} else if (resultCode == RESULT_OK) {
				// user accepted auth request
				MyLogger.d(TAG, "User accepted Play Services Auth Request.");
			}
		}
	}

	private void setUpView() {

		radioGroup = (RadioGroup) findViewById(R.id.radioGroupAccounts);

		Button buttonExit = (Button) findViewById(R.id.button_registration_exit);
		buttonNext = (Button) findViewById(R.id.button_registration_next);
		noAccountsWarning = (TextView) findViewById(R.id.no_accounts_warning);

		radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
			MyLogger.i(TAG, "Checked radio group changed, id: " + checkedId);
			// NO_ID arrives when clearCheck runs during a rebuild; returning early keeps
			// accountSelected false.
			if (checkedId == View.NO_ID) {
				return;
			}
			// This is the only place accountSelected becomes true; rebuilding the list resets it.
			accountSelected = true;

			// The checked id is one of the generated ids, so this lookup normally finds the new
			// button; checkedId is tried when it finds nothing.
			RadioButton selected = RegistrationActivity.this.findViewById(group.getCheckedRadioButtonId());
			if (selected != null) {
				selectedAccount = selected.getText().toString();
			} else {
				// Try the new Radiobutton
				selected = RegistrationActivity.this.findViewById(checkedId);
				selectedAccount = selected.getText().toString();
			}

			MyLogger.i(TAG, "Selected Account: " + selectedAccount);
		});

		// The finish extra makes StartActivity close the app; FLAG_ACTIVITY_CLEAR_TOP removes the
		// activities stacked above it.
		buttonExit.setOnClickListener(v -> {
			Intent intent = new Intent(RegistrationActivity.this, StartActivity.class);
			intent.putExtra("finish", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		});
		buttonNext.setOnClickListener(v -> onClickNext());

		setUpLicenseTypeSpinner();

		final ImageView helpImageView = (ImageView) findViewById(R.id.imageViewRegistrationHelp);
		helpImageView.setOnClickListener(v -> showRegistrationHelpDialog());
	}

	private void showRegistrationHelpDialog() {
		ApagerApp.showDialogWithNeutralButton(this, getString(R.string.registration_activity_long_explanation));
	}

	/**
	 * Position 0 is a prompt, not a product; onClickNext rejects it and subtracts one from the
	 * other positions to get the product type.
	 */
	private void setUpLicenseTypeSpinner() {
		spinnerLicenseType = (Spinner) findViewById(R.id.spinnerPayment);
		List<String> list = new ArrayList<>();
		list.add(getString(R.string.please_choose));
		list.add("FE1");
		list.add("FE2");
		list.add(getString(R.string.fe2_client_mode));
		ArrayAdapter<String> dataAdapterPayment = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
		spinnerLicenseType.setAdapter(dataAdapterPayment);
		spinnerLicenseType.setSelection(0);
	}

	/**
	 * onClickNext shows a toast and stops while this is false.
	 */
	private boolean accountSelected = false;

	/**
	 * The checks run in the order account, connectivity, license type, and each one stops with its
	 * own toast; only when all pass is the product type saved and registration started.
	 */
	private void onClickNext() {
		// This must raise an check against Network (Internet) not necessarily wi-fi, since it might be done using mobile network

		if (!accountSelected) {
			Toast.makeText(this, R.string.toast_please_choose_a_google_account, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!ApagerApp.internetAvailable(this)) {
			Toast.makeText(this, R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
			return;
		}

		if (spinnerLicenseType.getSelectedItemPosition() == 0) {
			Toast.makeText(this, R.string.registration_activity_hint_user_must_select_fe_version, Toast.LENGTH_SHORT).show();
			return;
		}

		// For example, FE1 at position 1 stores 0, FE2 stores 1 and client mode stores 2.
		int selectedProductItemPosition = spinnerLicenseType.getSelectedItemPosition() - 1;
		// commit writes synchronously, so the product type is saved before registration begins.
		prefs.edit().putInt("KEY_SERVER_PRODUCT_TYPE", selectedProductItemPosition).commit();
		MyLogger.i(TAG, String.format("User chose mode '%s' as product type", selectedProductItemPosition));

		performGCMRegistration();
	}

	/**
	 * The account is saved as user_email before registering; the progress dialog is indeterminate
	 * and not cancelable, so it stays until a receiver below cancels it.
	 */
	public void performGCMRegistration() {
		PrefKey prefKey = new PrefKey(this);
		SharedPreferences.Editor editor = prefKey.getEditor();
		editor.putString("user_email", selectedAccount);
		editor.commit();

		MyLogger.d(TAG, "Starting registration with GCM");
		FCMRegistrationHelper.getInstance().registerFCM(this, selectedAccount, false);

		progressDialog = ProgressDialog.show(RegistrationActivity.this, getString(R.string.progress_dialog_please_wait),
				getString(R.string.progress_dialog_registration_being_processed), true, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop so the two stay paired; unregisterReceiver
		// throws for a receiver that is not registered.
		registerReceiver(successReceiver, new IntentFilter("org.lorrefen.apager.android2.registration.success"));
		registerReceiver(errorReceiver, new IntentFilter("org.lorrefen.apager.android2.registration.error"));
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(successReceiver);
		unregisterReceiver(errorReceiver);
	}

	/**
	 * Closes the progress dialog and shows the error of a failed registration
	 */
	BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog exists only after performGCMRegistration has run, so it is checked for
			// null.
			if (progressDialog != null) {
				progressDialog.cancel();
			}

			final String message = intent.getStringExtra("error_detail_message");
			Toast.makeText(context, String.format(getString(R.string.registration_error), message), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Closes the progress dialog and returns to the start activity after a successful registration
	 */
	BroadcastReceiver successReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			MyLogger.d(TAG, "Broadcast about successful registration received.");
			if (progressDialog != null) {
				progressDialog.cancel();
			}

			// StartActivity checks user_email and registration_id again and routes from there;
			// NO_HISTORY keeps it off the back stack.
			final Intent intentStartActivity = new Intent(context, StartActivity.class);
			intentStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			RegistrationActivity.this.startActivity(intentStartActivity);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_registration, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// Ids not handled here fall through to the superclass.
		switch (id) {
			case R.id.action_info:
				showRegistrationHelpDialog();
				return true;

			case R.id.help:
				HelpActivity.show(this);
				return true;

			case R.id.settings:
				final Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
