/*
 * Drives alarm feedback end to end against the BackendStandIn. An alarm is posted and pushed, and
 * the app's own "received" feedback is awaited. Answers are then given through the detail view's
 * buttons, the template screen, notification actions and Android Auto voice replies. The helpers
 * receive and answer poll the feedback the backend recorded for one feedback id, so each test
 * keeps to its own ids. Sending happens off the test thread, so every check on records or status
 * text waits through AlarmTestSupport.waitFor.
 */
package org.lorrefen.apager.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.gson.JsonObject;

import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.services.auto.AutoMessageReplyReceiver;
import org.lorrefen.apager.android2.services.auto.AutoMessagingService;
import org.lorrefen.apager.android2.ui.AlertDetailActivity;
import org.lorrefen.apager.android2.ui.FeedbackCustomTextActivity;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils;
import org.lorrefen.apager.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** Feedback from the detail buttons, templates, notification actions and Android Auto reaches the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmTestSupport.HostJobScheduler.class)
public class FeedbackTest {

	private BackendStandIn standIn;
	private Context app;

	@Before
	public void setUp() {
		standIn = BackendStandIn.start();
		standIn.reset();
		app = AlarmTestSupport.registeredDevice(standIn);
	}

	/** An FE2 alarm with this feedback id and data, delivered through the backend; waits for its "received" feedback. */
	private long receive(long feedbackId, boolean info, String... data) throws Exception {
		AlarmData alarm = AlarmTestSupport.alarm("Station 1", "Fire in the barn", true, feedbackId);
		alarm.setIsInfoAlarm(info);
		// The data arguments come in key/value pairs, e.g. "lat", "48.137", "lng", "11.575" puts
		// lat and lng into the alarm data; a trailing key without a value throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < data.length; i += 2) {
			alarm.getData().put(data[i], data[i + 1]);
		}
		AlarmTestSupport.post(alarm);
		AlarmTestSupport.deliverPushes(standIn);
		// Waiting for the app's automatic receipt makes sure the alarm is stored before its
		// database id is read.
		AlarmTestSupport.waitFor("received feedback", () -> !standIn.feedback(String.valueOf(feedbackId)).isEmpty());
		return AlarmProvider.getInstance(app).getLastReceivedAlarm();
	}

	/** The latest feedback in this state that the backend holds from the person for the feedback id, once it has one. */
	private JsonObject answer(long feedbackId, String state) {
		// A one-element array lets the lambda hand back its result, since captured locals must be
		// effectively final.
		JsonObject[] found = new JsonObject[1];
		AlarmTestSupport.waitFor(state + " feedback", () -> {
			// The loop does not break, so the last matching record wins; for id 92 with two FREE
			// answers this yields the newer one.
			for (JsonObject f : standIn.feedback(String.valueOf(feedbackId))) {
				if (f.get("state").getAsString().equals(state)) {
					found[0] = f;
				}
			}
			return found[0] != null;
		});
		// Every answer must be attributed to the registered person.
		assertEquals(String.valueOf(AlarmTestSupport.PERSON_ID), found[0].get("personId").getAsString());
		return found[0];
	}

	@Test
	public void detailButtonsAndTemplatesSendFeedbackAndShowTheSentState() throws Exception {
		long id = receive(92, false);
		Intent open = new Intent(app, AlertDetailActivity.class).putExtra("alarmId", id).putExtra("startedfromalarmlist", true);
		ActivityController<AlertDetailActivity> detail = Robolectric.buildActivity(AlertDetailActivity.class, open).setup();
		TextView status = detail.get().findViewById(R.id.alert_feedback_status);

		// Yes and then No on the same alarm: each press sends its own record and replaces the
		// status text, and the Yes choice is also written to the alarm's stored row.
		detail.get().findViewById(R.id.buttonYes).performClick();
		answer(92, "YES");
		AlarmTestSupport.waitFor("sent state", () -> status.getText().toString().equals(app.getString(R.string.feedback_button_yes)));
		AlarmTestSupport.waitFor("status stored", () -> AlarmProvider.getInstance(app).getAlarmByInternalDbId(id, false).getPressedFeedbackStatus() == FeedbackUtils.EStatus.YES);

		detail.get().findViewById(R.id.buttonNo).performClick();
		answer(92, "NO");
		AlarmTestSupport.waitFor("sent state", () -> status.getText().toString().equals(app.getString(R.string.feedback_no_long)));

		// a long press opens the templates; one of them is sent as free text
		assertTrue(detail.get().findViewById(R.id.buttonYesText).performLongClick());
		// The detail activity is paused before the template screen is built and resumed later, so
		// its status is refreshed on return.
		Intent templates = shadowOf(detail.get()).getNextStartedActivity();
		detail.pause();
		ActivityController<FeedbackCustomTextActivity> custom = Robolectric.buildActivity(FeedbackCustomTextActivity.class, templates).setup();
		ListView list = custom.get().findViewById(R.id.listViewTextsFeedback);
		// The test expects position 1 of the template list to hold "Coming in 5 minutes".
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		custom.get().findViewById(R.id.buttonSend).performClick();
		assertEquals("Coming in 5 minutes", answer(92, "FREE").get("free").getAsString());
		// Sending finishes the template screen, which is then fully torn down before the detail
		// view resumes.
		AlarmTestSupport.waitFor("templates closed", () -> custom.get().isFinishing());
		custom.pause().stop().destroy();

		// a new template marked as the only favourite is the quick answer the detail view offers
		detail.resume();
		AlarmTestSupport.waitFor("sent state", () -> status.getText().toString().equals(app.getString(R.string.feedback_yes_text_long)));
		assertTrue(detail.get().findViewById(R.id.buttonYesText).performLongClick());
		detail.pause();
		ActivityController<FeedbackCustomTextActivity> edit = Robolectric.buildActivity(FeedbackCustomTextActivity.class,
				shadowOf(detail.get()).getNextStartedActivity()).setup();
		((EditText) edit.get().findViewById(R.id.editTextFeedback)).setText("Bringing the ladder");
		shadowOf(edit.get()).clickMenuItem(R.id.action_save_feedback_template);
		ListView own = edit.get().findViewById(R.id.listViewTextsFeedback);
		// Only the last row, the template just saved, is marked as favourite and all others are
		// cleared, so exactly one favourite remains.
		for (int i = 0; i < own.getAdapter().getCount(); i++) {
			View row = own.getAdapter().getView(i, null, own);
			((CheckBox) row.findViewById(R.id.checkBoxFavorite)).setChecked(i == own.getAdapter().getCount() - 1);
		}
		edit.pause().stop().destroy();
		detail.resume();
		assertEquals("Bringing the ladder", pick(detail.get(), 0));
		// With a single favourite, the popup holds just that one entry.
		assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		// answer() alone would return at once on the earlier FREE record for id 92, so the outer
		// wait polls until the latest FREE record carries the new text.
		AlarmTestSupport.waitFor("template feedback", () -> "Bringing the ladder".equals(answer(92, "FREE").get("free").getAsString()));
		// The status shows the answer shortened, here "Bringing the ladder" as "Bringing th...".
		AlarmTestSupport.waitFor("sent state", () -> status.getText().toString()
				.equals(app.getString(R.string.feedback_yes_text_long_parameter, "Bringing th...")));
	}

	/** Opens the answer popup of the detail view and picks the entry at this position; returns its title. */
	private static String pick(AlertDetailActivity detail, int position) {
		// A plain click on buttonYesText opens the answer popup; the latest popup is taken from
		// the shadow, and its listener is called directly with the chosen item.
		detail.findViewById(R.id.buttonYesText).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().getItem(position);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		return item.getTitle().toString();
	}

	@Test
	public void alarmOwnAnswersAreOfferedWithTheirEntryIds() throws Exception {
		AlarmData alarm = AlarmTestSupport.alarm("Station 1", "Fire in the barn", true, 96);
		// customFeedbackEntries is a JSON string of named entries with ids; they fill popup
		// positions 0 and 1, and position 2 leads to the user's own templates.
		alarm.getData().put("customFeedbackEntries", "{\"entries\":[{\"name\":\"With the ladder truck\",\"feedbackEntryId\":\"e-1\"},"
				+ "{\"name\":\"Directly to the place of event\",\"feedbackEntryId\":\"e-2\"}]}");
		AlarmTestSupport.post(alarm);
		AlarmTestSupport.deliverPushes(standIn);
		AlarmTestSupport.waitFor("received feedback", () -> !standIn.feedback("96").isEmpty());
		long id = AlarmProvider.getInstance(app).getLastReceivedAlarm();
		AlertDetailActivity detail = Robolectric.buildActivity(AlertDetailActivity.class,
				new Intent(app, AlertDetailActivity.class).putExtra("alarmId", id)).setup().get();

		assertEquals("With the ladder truck", pick(detail, 0));
		JsonObject answer = answer(96, "FREE");
		assertEquals("With the ladder truck", answer.get("free").getAsString());
		// Picking an entry defined by the alarm sends its name as free text together with its
		// feedbackEntryId.
		assertEquals("e-1", answer.get("feedbackEntryId").getAsString());
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The second entry's long name is shortened in the popup title.
		assertEquals("Directly to the place ...", popup.getMenu().getItem(1).getTitle().toString());

		// the last entry leads to the user's own templates
		shadowOf((Application) app).clearNextStartedActivities();
		assertEquals(app.getString(R.string.custom_feedback_user_collection), pick(detail, 2));
		assertEquals(FeedbackCustomTextActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationActionFeedbackIsRetriedAfterRefusal() throws Exception {
		long id = receive(93, true);
		// a newer info alarm does not take over the actions of the older one's notification
		receive(94, true);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		Notification info = null;
		// Keeps the last notification with exactly two actions; the test expects this to be the
		// first info alarm's, with action 1 answering No.
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			if (n.actions != null && n.actions.length == 2) {
				info = n;
			}
		}
		shadowOf((Application) app).clearNextStartedActivities();

		// The backend rejects the next feedback POST with status 500, so the first send fails and
		// no NO record exists.
		standIn.refuseNextFeedback();
		info.actions[1].actionIntent.send();
		AlarmTestSupport.waitFor("refused", () -> standIn.find("POST", "/fe2/feedback").stream().anyMatch(r -> r.status == 500));
		assertTrue(standIn.feedback("93").stream().noneMatch(f -> f.get("state").getAsString().equals("NO")));
		// A refused notification action opens no screen.
		assertNull(shadowOf((Application) app).getNextStartedActivity());

		// The retry worker is run on demand by its class name; only then does the NO answer arrive
		// and get stored on the alarm.
		AlarmTestSupport.runWork(app, "org.lorrefen.apager.android2.services.workmanager.worker.FeedbackRetryWorker");
		answer(93, "NO");
		AlarmTestSupport.waitFor("status stored", () -> AlarmProvider.getInstance(app).getAlarmByInternalDbId(id, false).getPressedFeedbackStatus() == FeedbackUtils.EStatus.NO);
	}

	@Test
	public void androidAutoVoiceReplySendsFeedbackAndReadIsReported() throws Exception {
		// The alarm carries coordinates, which the "Navigate" reply later turns into a navigation
		// URI.
		long id = receive(94, false, "lat", "48.137", "lng", "11.575");
		app.getSystemService(UiModeManager.class).enableCarMode(0);

		// the car hands over the voice reply "yes" for the alarm's conversation
		Intent reply = new Intent(AutoMessagingService.REPLY_ACTION).setPackage(app.getPackageName())
				.putExtra(AutoMessagingService.CONVERSATION_ID, 1).putExtra(AutoMessageReplyReceiver.ID, id);
		Bundle voice = new Bundle();
		voice.putCharSequence(AutoMessagingService.EXTRA_VOICE_REPLY, "Yes");
		// RemoteInput puts the voice text into the intent the way the car does; the conversation
		// id and the alarm id tell the receiver which alarm is answered.
		RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(AutoMessagingService.EXTRA_VOICE_REPLY).build()}, reply, voice);
		app.sendBroadcast(reply);
		answer(94, "YES");

		// the success notification carries the conversation; the car reports it read
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Polls until some notification carries an unread conversation.
		AlarmTestSupport.waitFor("conversation", () -> conversation(shadowOf(notifications).getAllNotifications()) != null);
		NotificationCompat.CarExtender.UnreadConversation conversation = conversation(shadowOf(notifications).getAllNotifications());
		// Sending the read intent makes the app post a READ feedback for the same id.
		conversation.getReadPendingIntent().send();
		answer(94, "READ");

		// replying "navigate" on that conversation answers yes and starts the navigation to the place
		Intent navigate = new Intent();
		// The same bundle is reused with new text and attached to a fresh intent, whose extras
		// fill in the reply PendingIntent when it is sent.
		voice.putCharSequence(AutoMessagingService.EXTRA_VOICE_REPLY, "Navigate");
		RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(AutoMessagingService.EXTRA_VOICE_REPLY).build()}, navigate, voice);
		shadowOf((Application) app).clearNextStartedActivities();
		conversation.getReplyPendingIntent().send(app, 0, navigate);
		AlarmTestSupport.waitFor("navigation", () -> shadowOf((Application) app).peekNextStartedActivity() != null);
		// The URI is built from the alarm's lat and lng as q=48.137,11.575.
		assertEquals("google.navigation:q=48.137,11.575", shadowOf((Application) app).getNextStartedActivity().getDataString());
		// Two YES posts in total: one for the voice "Yes" and one sent along with "Navigate".
		AlarmTestSupport.waitFor("yes again", () -> standIn.find("POST", "/fe2/feedback").stream().filter(r -> r.body.contains("\"YES\"")).count() == 2);
	}

	/**
	 * Returns the unread conversation of the first notification that has one, or null; it serves
	 * both as the poll condition and to fetch the result.
	 */
	private static NotificationCompat.CarExtender.UnreadConversation conversation(List<Notification> all) {
		for (Notification n : all) {
			NotificationCompat.CarExtender.UnreadConversation c = new NotificationCompat.CarExtender(n).getUnreadConversation();
			if (c != null) {
				return c;
			}
		}
		return null;
	}
}
