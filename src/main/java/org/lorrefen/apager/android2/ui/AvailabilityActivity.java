/*
 * Shows the user's own availability and lets them change it. On every resume a background task
 * reads the current state, either through AvailabilityHelperFE2 or by an HTTP GET to the
 * feedbackAvailability endpoint with api and user query parameters. It maps the answer to one of
 * four status strings, which pick both the image and the label. The three buttons each start an
 * AvailabilityPostHelper with one status constant, passing this activity and the progress bar. The
 * public setImageAccordingToStatus and updateGroupAndFunctionsTextViews let outside code refresh
 * the display. The shared preferences loaded in onCreate are used by the options menu and by the
 * background task.
 */
package org.lorrefen.apager.android2.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.helper.AvailabilityPostHelper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AvailabilityDataFE2;
import org.lorrefen.apager.android2.model.AvailabilityException;
import org.lorrefen.apager.android2.model.EAvailabilityState;
import org.lorrefen.apager.android2.model.NoPersonIDStoredException;
import org.lorrefen.apager.android2.services.helper.AvailabilityHelperFE2;
import org.lorrefen.apager.android2.services.helper.AvailabilityNotificationHelper;

public class AvailabilityActivity extends ApagerActivity {
	/**
	 * Assigned in onCreate, before the options menu or the background task can read it.
	 */
	private SharedPreferences prefs;
	private Button buttonAvail;
	private Button buttonNotAvail;
	private Button buttonPartlyAvail;
	private TextView textViewAvail;
	private TextView textViewAvailFucntions;
	private TextView textViewAvailGroup;
	private ImageView imageViewAvail;
	private ProgressBar progressBar;

	/**
	 * These strings are compared with the FE1 server's "status" field, and the FE2 enum is mapped
	 * onto them, so they act as the single status vocabulary of the screen.
	 */
	public static final String STATUS_AVAILABLE = "AVAILABLE";
	public static final String STATUS_NOT_AVAILABLE = "NOT_AVAILABLE";
	/**
	 * The value is TEMP_NOT_AVAILABLE, the same as the FE2 enum constant name, even though the
	 * Java name says "partly".
	 */
	public static final String STATUS_PARTLY_AVAILABLE = "TEMP_NOT_AVAILABLE";
	public static final String STATUS_NOT_YET_SET = "UNKNOWN";
	/**
	 * Being static final, this is computed once when the class is initialised, so a base URI
	 * changed later in the same process is not picked up.
	 */
	public static final String URL = ApagerApp.getAppEngineBaseURI(ApagerApp.getApagerAppContext()) + "/feedbackAvailability";
	private static final String TAG = AvailabilityActivity.class.getName();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupView, because findViewById only finds views of the
		// inflated layout.
		setContentView(R.layout.activity_availibility);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setupView();
	}

	private void setupView() {
		buttonAvail = (Button) findViewById(R.id.buttonAvailable);
		buttonNotAvail = (Button) findViewById(R.id.buttonNotAvailable);
		buttonPartlyAvail = (Button) findViewById(R.id.buttonPartlyAvailable);
		textViewAvail = (TextView) findViewById(R.id.textViewAvailibilty);
		textViewAvailFucntions = (TextView) findViewById(R.id.textViewAvailibiltyFunctions);
		textViewAvailGroup = (TextView) findViewById(R.id.textViewAvailibiltyGroup);
		imageViewAvail = (ImageView) findViewById(R.id.imageViewAvailibility);
		progressBar = ((ProgressBar) findViewById(R.id.progressBarAvail));

		// A new helper is created on every click because an AsyncTask instance can be executed
		// only once.
		buttonAvail.setOnClickListener(v -> new AvailabilityPostHelper(AvailabilityActivity.this,
				AvailabilityActivity.STATUS_AVAILABLE, AvailabilityActivity.this, progressBar).execute((Void) null));

		buttonNotAvail.setOnClickListener(v -> new AvailabilityPostHelper(AvailabilityActivity.this,
				AvailabilityActivity.STATUS_NOT_AVAILABLE, AvailabilityActivity.this, progressBar).execute((Void) null));

		buttonPartlyAvail.setOnClickListener(v -> new AvailabilityPostHelper(AvailabilityActivity.this,
				AvailabilityActivity.STATUS_PARTLY_AVAILABLE, AvailabilityActivity.this, progressBar).execute((Void) null));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_availibility, menu);

		// if we don't have an API key, hide the availability overview option
		final String currentApiKey = prefs.getString("pref_key_os_api_key", "");
		// isBlank treats null, empty and whitespace-only keys alike, and hides the overview entry,
		// because the overview page is built from this same key.
		if (StringUtils.isBlank(currentApiKey)) {
			final MenuItem menuItemAvailOverview = menu.findItem(R.id.action_open_availability_overview);
			menuItemAvailOverview.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_open_availability_overview:
			startActivity(new Intent(AvailabilityActivity.this, AvailabilityOverviewActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Set the image matching the given status and update the status text
	 */
	public void setImageAccordingToStatus(final String status) {
		MyLogger.i(TAG, "setting new availability status " + status);
		// Switching on a null status throws a NullPointerException. A string matching none of the
		// cases leaves the image as it is, while setTextOnAvailTextView still shows the
		// unknown_status text.
		switch (status) {
		case AvailabilityActivity.STATUS_AVAILABLE:
			imageViewAnimatedChange(this, imageViewAvail, R.drawable.available);

			break;
		case AvailabilityActivity.STATUS_NOT_YET_SET:
			imageViewAnimatedChange(this, imageViewAvail, R.drawable.available_unknown);
			break;
		case AvailabilityActivity.STATUS_NOT_AVAILABLE:
			imageViewAnimatedChange(this, imageViewAvail, R.drawable.not_available);
			break;
		case AvailabilityActivity.STATUS_PARTLY_AVAILABLE:
			imageViewAnimatedChange(this, imageViewAvail, R.drawable.partly_available);
			break;
		}
		setTextOnAvailTextView(status);
	}

	/**
	 * Wrapper for making the displayed available state to be animated
	 */
	private void imageViewAnimatedChange(final Context c, final ImageView v, final int a) {
		// The image is swapped only when the fade-out ends, and the fade-in then starts, so the
		// change is never visible mid-fade.
		final Animation out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
		final Animation in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setImageResource(a);
				// The fade-in needs no callbacks, so its listener is empty.
				in.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				v.startAnimation(in);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		v.startAnimation(out);
	}

	/**
	 * Set the text of the TextView (have a look that you have the correct
	 * string)
	 */
	private void setTextOnAvailTextView(final String status) {
		switch (status) {
		case AvailabilityActivity.STATUS_AVAILABLE:
			textViewAvail.setText(getString(R.string.activity_availability_button_available));
			break;
		case AvailabilityActivity.STATUS_NOT_AVAILABLE:
			textViewAvail.setText(getString(R.string.activity_availability_button_not_available));
			break;
		case AvailabilityActivity.STATUS_PARTLY_AVAILABLE:
			textViewAvail.setText(getString(R.string.activity_availability_button_partly_available));
			break;
		case AvailabilityActivity.STATUS_NOT_YET_SET:
			textViewAvail.setText(getString(R.string.status_not_yet_set));
			break;
		default:
			// Any string outside the four constants lands here, including the empty string the FE2
			// mapping can return.
			textViewAvail.setText(getString(R.string.unknown_status));
		}
	}

	public void updateGroupAndFunctionsTextViews(final String groups, final String functions) {
		textViewAvailGroup.setText(groups);
		textViewAvailFucntions.setText(functions);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the foreground, for example coming back from the overview
		// screen, so the shown state is re-read each time.
		AvailabilityGetHelper checker = new AvailabilityGetHelper(this);
		checker.execute((Void) null);
	}

	/**
	 * Retrieves the current availability status from the server.
	 */
	private class AvailabilityGetHelper extends AsyncTask<Void, Integer, String> {

		private Context context;
		/**
		 * Set in doInBackground on the worker thread and read in onPostExecute on the UI thread.
		 * It decides whether the output is a status response or an error message.
		 */
		private boolean isError = false;
		private String user;
		private String api;

		private AvailabilityGetHelper(Context pContext) {
			this.context = pContext;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			// Read on the UI thread before the background step; only the FE1 request uses user and
			// api. The display name is rewritten by extractResultFE2Style.
			user = prefs.getString("pref_key_feedback_display_name", "");
			api = prefs.getString("pref_key_availibility_api", "");
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// On any error the returned text is a message, not a status, and onPostExecute only
			// logs it because isError is set.
			String status = "";
			if (ApagerApp.isFE2(context)) {
				try {
					status = AvailabilityHelperFE2.doGetAvailability(context);
				} catch (AvailabilityException e) {
					MyLogger.e(TAG, "error while getting availability state: " + e.getMessage(), e);
					isError = true;
					status = getString(R.string.availability_error_getting_avail_state) + e.getMessage();
				} catch (NoPersonIDStoredException e) {
					MyLogger.e(TAG, "error while getting availability state: no person id found");
					isError = true;
					status = getString(R.string.availability_no_person_id_found);
				}
			} else {
				status = doGetAvailabilityStatusFE1Style();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String output) {
			progressBar.setVisibility(View.INVISIBLE);
			MyLogger.i(TAG, "got availability info from server: " + output);
			String status = "";
			// After an error the display keeps its previous state; only the progress bar is
			// hidden.
			if (!isError) {
				if (ApagerApp.isFE2(context)) {
					status = extractResultFE2Style(output, status);
				} else {
					status = extractResultFE1Style(output, status);
				}
				// Both extractors return null for an unusable response, which also leaves the
				// display unchanged.
				if (status == null) {
					return;
				}
				setImageAccordingToStatus(status);
				setTextOnAvailTextView(status);
			}
		}

		/**
		 * The status argument arrives as the empty string and keeps that value if the decoded
		 * state matches none of the four cases.
		 */
		private String extractResultFE2Style(String output, String status) {
			try {
				AvailabilityDataFE2 data = new Gson().fromJson(output, AvailabilityDataFE2.class);
				// Gson yields null for an empty body, so data == null also covers an empty
				// response.
				if (data == null || data.getState() == null) {
					return null;
				}
				EAvailabilityState state = data.getState();
				getSupportActionBar().setSubtitle(data.getName());
				switch (state) {
				case AVAILABLE:
					status = STATUS_AVAILABLE;
					break;
				case NONE:
					status = STATUS_NOT_YET_SET;
					break;
				case NOT_AVAILABLE:
					status = STATUS_NOT_AVAILABLE;
					break;
				case TEMP_NOT_AVAILABLE:
					status = STATUS_PARTLY_AVAILABLE;
				}
				// Groups and functions are shown, stored for the notification helper and cached in
				// preferences. The cached name becomes the user parameter of later FE1 requests.
				updateGroupAndFunctionsTextViews(data.getGroups(), data.getFunctions());
				AvailabilityNotificationHelper.storeLastAvailabilityStatus(context,
						status, data.getGroups(), data.getFunctions(), isError);
				SharedPreferences.Editor prefsEdit = prefs.edit();
				prefsEdit.putString("pref_key_feedback_display_name", data.getName());
				prefsEdit.putString("pref_key_availibility_group", data.getGroups());
				prefsEdit.putString("pref_key_availibility_functions", data.getFunctions());
				prefsEdit.apply();
			} catch (JsonSyntaxException e) {
				Toast.makeText(context, getString(R.string.availability_error_getting_avail_state) + e.getMessage(),
						Toast.LENGTH_LONG).show();
				return null;
			}
			return status;
		}

		private String extractResultFE1Style(String output, String status) {
			 try {
			 JSONObject json = new JSONObject(output);
			 MyLogger.d(TAG, "json response availability: " + json);
			 // isNull is true both for a missing key and for JSON null. For example,
			 // {"status":"AVAILABLE","groups":"G1","functions":"F1"} gives AVAILABLE and sets both
			 // texts, while {} gives UNKNOWN.
			 if (json.isNull("status")) {
			 status = STATUS_NOT_YET_SET;
			 } else {
			 status = json.getString("status");
			 }
			 // The two texts are updated only when both keys are present, so they never show mixed
			 // data.
			 if (json.has("functions") && json.has("groups")) {
			 updateGroupAndFunctionsTextViews(json.getString("groups"),
			 json.getString("functions"));
			 }
			 } catch (final Exception e) {
			 MyLogger.wtf(TAG, "should never happen!", e);
			 return null;
			 }
			 return status;
		}

		private String doGetAvailabilityStatusFE1Style() {
			final StringBuilder result = new StringBuilder();
			BufferedReader rd = null;
			try {
				// Both values are form-encoded, so a user "Max M" becomes user=Max+M.
				final String query = String.format("?api=%s&user=%s", URLEncoder.encode(api, "UTF-8"),
						URLEncoder.encode(user, "UTF-8"));
				MyLogger.d(TAG, "url addition for availability retrieval for user: " + user);
				// The query is appended to the static URL, for example
				// .../feedbackAvailability?api=KEY&user=Max+M.
				final HttpURLConnection connection = (HttpURLConnection) new URL(URL + query).openConnection();
				connection.setRequestProperty("Accept-Charset", "UTF-8");

				MyLogger.d(TAG, "Availability response has type / encoding: " + connection.getContentType() + " / " + connection.getContentEncoding());

				// The body is always decoded as UTF-8, whatever charset the server declares.
				rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				// readLine drops line terminators, so a multi-line body is joined into one string,
				// which the JSON parser accepts.
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
			} catch (Exception e) { // rather catch Exception than
				// IOException
				MyLogger.e(TAG, "Error while retrieving availability", e);
				isError = true;
				// The exception message becomes the task output, and isError tells onPostExecute
				// not to treat it as a status.
				return e.getMessage();
			} finally {
				// The reader is closed whether reading succeeded or not; a failure while closing
				// is ignored so the result stands.
				if (rd != null) {
					try {
						rd.close();
					} catch (Exception ignore) {
					}
				}
			}
			return result.toString();
		}

	}
}
