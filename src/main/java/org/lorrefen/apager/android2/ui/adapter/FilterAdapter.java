package org.lorrefen.apager.android2.ui.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Switch;
import android.widget.TextView;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.provider.FilterProvider;

/**
 * Rows of the group filters from FilterProvider, with a switch that turns a filter on or off. The
 * cursor is requeried whenever the provider reports a change, so a row follows its stored state.
 */
public class FilterAdapter extends CursorAdapter {

    private static final String TAG = FilterAdapter.class.getName();

    private final Activity activity;
    private final IGroupSettingChanged groupSettingChanged;

    public FilterAdapter(Activity activity, Cursor cursor, IGroupSettingChanged groupSettingChanged) {
        super(activity, cursor, FLAG_AUTO_REQUERY);
        this.activity = activity;
        this.groupSettingChanged = groupSettingChanged;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.group_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final long id = cursor.getLong(FilterProvider.KEY_COLUMN);
        final String pattern = cursor.getString(FilterProvider.SEARCH_PATTERN_COLUMN);

        TextView textViewPattern = view.findViewById(R.id.textViewGroupPattern);
        TextView textViewRingtone = view.findViewById(R.id.textViewGroupRingtone);
        Switch switchOnOff = view.findViewById(R.id.switchGroupOnOff);

        textViewPattern.setText(pattern);
        textViewRingtone.setText(cursor.getString(FilterProvider.RINGTONE_STRING_COLUMN));

        // The listener is removed while the stored state is shown, so binding a row writes nothing.
        switchOnOff.setOnCheckedChangeListener(null);
        switchOnOff.setChecked(cursor.getInt(FilterProvider.ON_OFF_INTEGER_COLUMN) == 1);
        switchOnOff.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MyLogger.d(TAG, String.format("Group '%s' (id %s) switched %s", pattern, id, isChecked ? "on" : "off"));
            final ContentValues values = new ContentValues();
            values.put(FilterProvider.KEY_ON_OFF, isChecked ? 1 : 0);
            activity.getContentResolver().update(ContentUris.withAppendedId(FilterProvider.CONTENT_URI, id), values, null, null);

            if (!isChecked) {
                groupSettingChanged.onGroupDisabled(id, pattern);
            }
        });
    }

    /**
     * Told when the user switches a group off.
     */
    public interface IGroupSettingChanged {
        void onGroupDisabled(Long id, String name);
    }
}
