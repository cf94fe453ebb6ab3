/*
 * Home-screen widget and ongoing notifications that show and switch the app's alarm mode, which is
 * kept in two default-preference booleans for OFF and silent. A tap on a widget arrives as a
 * WIDGET_CLICK broadcast in onReceive. onReceive moves the mode one step through normal, OFF,
 * silent and back to normal, then calls refresh. refresh and onUpdate both go through
 * updateAllWidgets. updateAllWidgets reads the flags, posts or cancels the OFF and silent
 * notifications to match them, and pushes one shared layout to every widget id.
 */
package org.lorrefen.apager.android2.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;

public class Widget extends AppWidgetProvider {
    /**
     * Both ongoing notifications are posted in this group.
     */
    private static final String NOTIFICATION_GROUP_ON_OFF_SILENT_PERMANENT = "on_off_silent_permanent";
    private final static String TAG = Widget.class.getName();
    /**
     * Action of the widget button's broadcast; onReceive compares against it to advance the mode.
     */
    public final static String WIDGET_CLICK = Widget.class.getName() + ".WIDGET_CLICK";
    public final static String DEACTIVATED_WIDGET_CLICK = Widget.class.getName() + ".DEACTIVATED_WIDGET_CLICK";

    public enum OFFSource {AutoStatus, Manual}

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateAllWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Updates all given widgets and the OFF / silent notifications to the current mode.
     */
    private static void updateAllWidgets(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        MyLogger.d(Widget.TAG, "updateAllWidgets");

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // One RemoteViews is built and applied to every widget id, so all instances show the same
        // state.
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        Intent active = new Intent(context, Widget.class);
        active.setAction(Widget.WIDGET_CLICK);

        // PendingIntent.FLAG_IMMUTABLE is only available from Android 6 on, so older versions pass
        // no flags.
        PendingIntent pendingIntentActive = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentActive = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentActive = PendingIntent.getBroadcast(context, 0, active, 0);
        }
        views.setOnClickPendingIntent(R.id.widget_button, pendingIntentActive);

        // OFF is checked before silent, so if both flags are set, the widget shows OFF and only
        // the OFF notification remains.
        if (sPref.getBoolean(context.getString(R.string.settings_category_profiles_screen_off_settings_setting), false)) {
            onOFFNotification(true, context);
            globalSilenceNotification(false, context);
            views.setTextViewText(R.id.widget_state, context.getString(R.string.widget_text_off));


        } else if (sPref.getBoolean(context.getString(R.string.pref_key_global_silent), false)) {
            onOFFNotification(false, context);
            globalSilenceNotification(true, context);
            views.setTextViewText(R.id.widget_state, context.getString(R.string.widget_text_silent));

        } else {
            onOFFNotification(false, context);
            globalSilenceNotification(false, context);
            views.setTextViewText(R.id.widget_state, context.getString(R.string.widget_text_normal));
        }

        // n Widgets
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts, such as updates, to onUpdate.
        super.onReceive(context, intent);
        MyLogger.v(TAG, "Widget received intent: " + intent.getAction());

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Each click moves one step: OFF becomes silent, silent becomes normal, and normal becomes
        // OFF. In the first case both flags are written so that silent replaces OFF.
        if (Widget.WIDGET_CLICK.equals(intent.getAction())) {

            SharedPreferences.Editor editor = sPref.edit();

            if (sPref.getBoolean(context.getString(R.string.settings_category_profiles_screen_off_settings_setting), false)) {  // OFF -> silent

                editor.putBoolean(context.getString(R.string.settings_category_profiles_screen_off_settings_setting), false);
                editor.putBoolean(context.getString(R.string.pref_key_global_silent), true);
                MyLogger.v(TAG, "Widget switched to silent (was OFF)");

                Toast.makeText(context, R.string.widget_toast_apager_now_silent_overrides_profiles, Toast.LENGTH_SHORT).show();

                // apply changes the in-memory values at once, so refresh below already reads the
                // new mode even if the disk write is still pending.
                editor.apply();

            } else if (sPref.getBoolean(context.getString(R.string.pref_key_global_silent), false)) { // Silent togglen

                editor.putBoolean(context.getString(R.string.pref_key_global_silent), false);
                MyLogger.v(TAG, "Widget switched to normal (was silent)");
                Toast.makeText(context, R.string.widget_toast_apager_mode_normal_obeys_profiles, Toast.LENGTH_SHORT).show();

                editor.apply();

            } else {
                // Going from normal to OFF leaves the silent flag alone; it is already false on
                // this branch.
                editor.putBoolean(context.getString(R.string.settings_category_profiles_screen_off_settings_setting), true);

                Toast.makeText(context, R.string.widget_toast_apager_off_no_alarms_will_be_received, Toast.LENGTH_SHORT).show();
                MyLogger.v(TAG, "Widget switched to off (was normal)");

                editor.apply();
            }

            // Re-renders every widget instance and swaps the notifications to match the new mode.
            Widget.refresh(context);

        } else if (Widget.DEACTIVATED_WIDGET_CLICK.equals(intent.getAction())) {

            Toast.makeText(context, R.string.widget_toast_apager_off_due_to_notavailable_setting, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up every instance of this provider so that code outside the widget framework can bring
     * the display and notifications in line with the current preferences.
     */
    public static void refresh(Context context) {
        ComponentName thisWidget = new ComponentName(context, Widget.class);
        AppWidgetManager appManager = AppWidgetManager.getInstance(context);

        Widget.updateAllWidgets(context, appManager, appManager.getAppWidgetIds(thisWidget));
    }

    /*
    @param silentTrue Wenn es auf STUMM geht, dann true
     */
    private static void globalSilenceNotification(boolean silentTrue, Context context) {
        // With silentTrue an ongoing notification that opens SettingsActivity is posted under a
        // fixed id, and with false that id is cancelled, so repeated calls never stack
        // notifications.
        int notificationColor = context.getResources().getColor(R.color.orange);

        MyLogger.d(TAG, "Änderung an globalem Stumm-Modus");

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        if (silentTrue) {
            MyLogger.i(TAG, "aPager wurde auf 'STUMM' gestellt");

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "ID_CHANNEL_IMPORTANT_ONGOING");
            final Intent intentStartActivity = new Intent(context, SettingsActivity.class);
            PendingIntent pendingIntentNotification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentNotification = PendingIntent.getActivity(context, 0, intentStartActivity, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntentNotification = PendingIntent.getActivity(context, 0, intentStartActivity, 0);
            }

            // setOngoing keeps the notification from being swiped away until the mode changes and
            // it is cancelled.
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_off)
                    .setContentTitle(context.getString(R.string.apager_silent_notification_title))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntentNotification)
                    .setOngoing(true)
                    .setGroup(NOTIFICATION_GROUP_ON_OFF_SILENT_PERMANENT)
                    .setColor(notificationColor);
            // This id differs from the OFF notification's, so each notification can be posted or
            // cancelled without touching the other.
            notificationManager.notify(100100, notificationBuilder.build());
        } else {
            MyLogger.i(TAG, "aPager nun NICHT mehr STUMM gestellt");
            notificationManager.cancel(100100);
        }
    }

    /*
    @param offTrue Wenn es auf OFF geht, dann true
     */
    private static void onOFFNotification(boolean offTrue, Context context) {
        // Works like globalSilenceNotification but for OFF mode, with its own id and the logo red
        // colour; every update that is not OFF calls it with false.
        int notificationColor = context.getResources().getColor(R.color.red_from_logo);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (offTrue) {
            MyLogger.i(TAG, "aPager set to 'OFF' (showing notification)");

            NotificationCompat.Builder notificationBuilderOff = new NotificationCompat.Builder(context, "ID_CHANNEL_IMPORTANT_ONGOING");
            final Intent intentStartActivityOff = new Intent(context, SettingsActivity.class);
            PendingIntent pendingIntentNotificationOff = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentNotificationOff = PendingIntent.getActivity(context, 0, intentStartActivityOff, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntentNotificationOff = PendingIntent.getActivity(context, 0, intentStartActivityOff, 0);
            }

            notificationBuilderOff.setSmallIcon(R.drawable.ic_stat_notification_off)
                    .setContentTitle(context.getString(R.string.apager_off_notification_title))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntentNotificationOff)
                    .setOngoing(true)
                    .setGroup(NOTIFICATION_GROUP_ON_OFF_SILENT_PERMANENT)
                    .setColor(notificationColor);
            notificationManager.notify(100, notificationBuilderOff.build());
        } else {
            MyLogger.i(TAG, "aPager set to 'ON' (disable notification), as disable mode is not active");
            notificationManager.cancel(100);
        }

    }
}
