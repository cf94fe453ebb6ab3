package org.lorrefen.apager.android2.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.services.alertupdate.AlertUpdateService;
import org.lorrefen.apager.android2.services.alertupdate.EAlarmDataStatus;
import org.lorrefen.apager.android2.services.helper.EmojiHelper;
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper;
import org.lorrefen.apager.android2.ui.SettingsActivity;
import org.lorrefen.apager.android2.util.DateTimeFormatter;

/**
 * Rows of the alert list. Columns are read by name, because the list cursor and the search cursor
 * of AlarmProvider have different column orders.
 */
public class AlarmAdapter extends CursorAdapter {

    private static final String TAG = AlarmAdapter.class.getName();

    /**
     * Holds the running lookups of the rows' alert state. The list fragment clears them when it
     * pauses.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public AlarmAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.alarm_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow(AlarmProvider.KEY_ID));
        final String title = cursor.getString(cursor.getColumnIndexOrThrow(AlarmProvider.KEY_TITLE));
        final String group = cursor.getString(cursor.getColumnIndexOrThrow(AlarmProvider.KEY_GROUP));
        final String message = cursor.getString(cursor.getColumnIndexOrThrow(AlarmProvider.KEY_MESSAGE));
        final long date = cursor.getLong(cursor.getColumnIndexOrThrow(AlarmProvider.KEY_DATE));
        // The "read" column holds the unread flag: 1 means unread.
        final boolean unread = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmProvider.KEY_UNREAD)) == 1;
        final boolean favorite = cursor.getInt(cursor.getColumnIndexOrThrow(AlarmProvider.KEY_FAVORITE)) == 1;
        final String indicatorColor = cursor.getString(cursor.getColumnIndexOrThrow(AlarmProvider.KEY_INDICATOR_COLOR));

        TextView textViewHeading = view.findViewById(R.id.textViewAlarmListHeading);
        TextView textViewGroup = view.findViewById(R.id.textViewAlarmListGroup);
        TextView textViewMessage = view.findViewById(R.id.textViewAlarmListMessage);
        TextView textViewTime = view.findViewById(R.id.textViewAlarmListTime);
        TextView textViewState = view.findViewById(R.id.textViewAlarmListState);
        ImageView imageViewFavorite = view.findViewById(R.id.imageViewAlarmListFavorite);
        View colorIndicator = view.findViewById(R.id.viewAlarmListColorIndicator);

        // An alert with a title shows it as heading, otherwise the group is the heading.
        textViewHeading.setText(EmojiHelper.INSTANCE.processText(SettingsActivity.EMOJI_PROCESSING_MODE,
                StringUtils.isNotBlank(title) ? title : group));
        textViewHeading.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        textViewGroup.setText(group);
        textViewMessage.setText(EmojiHelper.INSTANCE.processText(SettingsActivity.EMOJI_PROCESSING_MODE, message));
        textViewTime.setText(DateTimeFormatter.INSTANCE.formatTimestamp(date));
        imageViewFavorite.setVisibility(favorite ? View.VISIBLE : View.GONE);
        colorIndicator.setBackgroundColor(parseIndicatorColor(context, indicatorColor));

        // The state (updated / retreated) is set on the original alert by later alert updates. It
        // is looked up off the main thread; the tag makes sure a recycled row only shows the
        // state of the alert it currently holds.
        textViewState.setVisibility(View.GONE);
        textViewState.setTag(id);
        disposables.add(RxMethodHelper.runMethodOnBackgroundThreadAsObservable(() ->
                        AlarmProvider.getInstance(context).getAlarmDataValueForAlarmIdAndKey(id, AlertUpdateService.ALARM_STATE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    if (!Long.valueOf(id).equals(textViewState.getTag())) {
                        return;
                    }
                    if (EAlarmDataStatus.UPDATED.name().equals(state)) {
                        textViewState.setText(R.string.alert_state_updated);
                        textViewState.setVisibility(View.VISIBLE);
                    } else if (EAlarmDataStatus.RETREATED.name().equals(state)) {
                        textViewState.setText(R.string.alert_state_retreated);
                        textViewState.setVisibility(View.VISIBLE);
                    }
                }, throwable -> MyLogger.e(TAG, "Error while looking up state of alarm " + id, throwable)));
    }

    /**
     * Alerts without a usable colour get the app's red.
     */
    private int parseIndicatorColor(Context context, String indicatorColor) {
        if (StringUtils.isNotBlank(indicatorColor)) {
            try {
                return Color.parseColor(indicatorColor);
            } catch (IllegalArgumentException e) {
                MyLogger.w(TAG, "Cannot parse indicator color: " + indicatorColor);
            }
        }
        return context.getResources().getColor(R.color.red_from_logo);
    }

    /**
     * Disposes the running state lookups.
     */
    public void clearDisposables() {
        disposables.clear();
    }
}
