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
import android.view.View;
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

/** J8: feedback from the detail buttons, templates, notification actions and Android Auto reaches the backend. */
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

	/** An FE2 alarm with this feedback id, delivered through the backend; waits for its "received" feedback. */
	private long receive(long feedbackId, boolean info) throws Exception {
		AlarmData alarm = AlarmTestSupport.alarm("Station 1", "Fire in the barn", true, feedbackId);
		alarm.setIsInfoAlarm(info);
		AlarmTestSupport.post(alarm);
		AlarmTestSupport.deliverPushes(standIn);
		AlarmTestSupport.waitFor("received feedback", () -> !standIn.feedback(String.valueOf(feedbackId)).isEmpty());
		return AlarmProvider.getInstance(app).getLastReceivedAlarm();
	}

	/** The person's answer (not received/read) the backend holds for the feedback id, once it has one. */
	private JsonObject answer(long feedbackId, String state) {
		JsonObject[] found = new JsonObject[1];
		AlarmTestSupport.waitFor(state + " feedback", () -> {
			for (JsonObject f : standIn.feedback(String.valueOf(feedbackId))) {
				if (f.get("state").getAsString().equals(state)) {
					found[0] = f;
				}
			}
			return found[0] != null;
		});
		assertEquals(String.valueOf(AlarmTestSupport.PERSON_ID), found[0].get("personId").getAsString());
		return found[0];
	}

	@Test
	public void detailButtonsAndTemplatesSendFeedbackAndShowTheSentState() throws Exception {
		long id = receive(92, false);
		Intent open = new Intent(app, AlertDetailActivity.class).putExtra("alarmId", id).putExtra("startedfromalarmlist", true);
		ActivityController<AlertDetailActivity> detail = Robolectric.buildActivity(AlertDetailActivity.class, open).setup();
		View text = detail.get().findViewById(R.id.linearLayoutFeedbackButtons).getRootView();
		TextView status = detail.get().findViewById(R.id.alert_feedback_status);

		detail.get().findViewById(R.id.buttonYes).performClick();
		answer(92, "YES");
		AlarmTestSupport.waitFor("sent state", () -> status.getText().toString().equals(app.getString(R.string.feedback_button_yes)));
		assertEquals(FeedbackUtils.EStatus.YES, AlarmProvider.getInstance(app).getAlarmByInternalDbId(id, false).getPressedFeedbackStatus());

		detail.get().findViewById(R.id.buttonNo).performClick();
		answer(92, "NO");
		AlarmTestSupport.waitFor("sent state", () -> status.getText().toString().equals(app.getString(R.string.feedback_no_long)));

		// a long press opens the templates; one of them is sent as free text
		assertTrue(detail.get().findViewById(R.id.buttonYesText).performLongClick());
		Intent templates = shadowOf(detail.get()).getNextStartedActivity();
		detail.pause();
		ActivityController<FeedbackCustomTextActivity> custom = Robolectric.buildActivity(FeedbackCustomTextActivity.class, templates).setup();
		ListView list = custom.get().findViewById(R.id.listViewTextsFeedback);
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		custom.get().findViewById(R.id.buttonSend).performClick();
		assertEquals("Coming in 5 minutes", answer(92, "FREE").get("free").getAsString());
		assertTrue(custom.get().isFinishing());
		custom.pause().stop().destroy();

		// back on the detail view the templates are offered in a popup
		detail.resume();
		AlarmTestSupport.waitFor("sent state", () -> status.getText().toString().equals(app.getString(R.string.feedback_yes_text_long)));
		detail.get().findViewById(R.id.buttonYesText).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(popup.getMenu().size() - 1));
		AlarmTestSupport.waitFor("template feedback", () -> standIn.feedback("92").stream()
				.anyMatch(f -> "FREE".equals(f.get("state").getAsString()) && !"Coming in 5 minutes".equals(f.get("free").getAsString())));
	}

	@Test
	public void notificationActionFeedbackIsRetriedAfterRefusal() throws Exception {
		long id = receive(93, true);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		Notification info = null;
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			if (n.actions != null && n.actions.length == 2) {
				info = n;
			}
		}
		shadowOf((Application) app).clearNextStartedActivities();

		standIn.refuseNextFeedback();
		info.actions[1].actionIntent.send();
		AlarmTestSupport.waitFor("refused", () -> standIn.find("POST", "/fe2/feedback").stream().anyMatch(r -> r.status == 500));
		assertTrue(standIn.feedback("93").stream().noneMatch(f -> f.get("state").getAsString().equals("NO")));
		assertNull(shadowOf((Application) app).getNextStartedActivity());

		AlarmTestSupport.runWork(app, "org.lorrefen.apager.android2.services.workmanager.worker.FeedbackRetryWorker");
		answer(93, "NO");
		assertEquals(FeedbackUtils.EStatus.NO, AlarmProvider.getInstance(app).getAlarmByInternalDbId(id, false).getPressedFeedbackStatus());
	}

	@Test
	public void androidAutoVoiceReplySendsFeedbackAndReadIsReported() throws Exception {
		long id = receive(94, false);
		app.getSystemService(UiModeManager.class).enableCarMode(0);

		// the car hands over the voice reply "yes" for the alarm's conversation
		Intent reply = new Intent(AutoMessagingService.REPLY_ACTION).setPackage(app.getPackageName())
				.putExtra(AutoMessagingService.CONVERSATION_ID, 1).putExtra(AutoMessageReplyReceiver.ID, id);
		Bundle voice = new Bundle();
		voice.putCharSequence(AutoMessagingService.EXTRA_VOICE_REPLY, "Yes");
		RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(AutoMessagingService.EXTRA_VOICE_REPLY).build()}, reply, voice);
		app.sendBroadcast(reply);
		answer(94, "YES");

		// the success notification carries the conversation; the car reports it read
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		AlarmTestSupport.waitFor("conversation", () -> conversation(shadowOf(notifications).getAllNotifications()) != null);
		conversation(shadowOf(notifications).getAllNotifications()).getReadPendingIntent().send();
		answer(94, "READ");
	}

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
