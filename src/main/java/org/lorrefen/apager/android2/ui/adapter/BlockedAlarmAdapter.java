/*
 * Fills one list row per blocked alarm from a cursor of BlockedMessagesProvider. Columns are read
 * by the provider's fixed index constants, so the cursor's projection must match those positions.
 * newView only inflates the row; bindView sets every field each time, because rows are recycled.
 */
package org.lorrefen.apager.android2.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.provider.BlockedMessagesProvider;
import org.lorrefen.apager.android2.util.DateTimeFormatter;

/**
 * Rows of the blocked alarms: group, text, alarm time, why it was blocked and when it expires.
 */
public class BlockedAlarmAdapter extends CursorAdapter {

    public BlockedAlarmAdapter(Context context, Cursor cursor) {
        // Flag 0 turns off auto-requery and the content observer, so the list changes only when
        // the owner swaps in a new cursor.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the row itself.
        return LayoutInflater.from(context).inflate(R.layout.blocked_alarm_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textViewGroup = view.findViewById(R.id.textViewBlockedAlarmGroup);
        TextView textViewMessage = view.findViewById(R.id.textViewBlockedAlarmMessage);
        TextView textViewTime = view.findViewById(R.id.textViewBlockedAlarmTime);
        TextView textViewReason = view.findViewById(R.id.textViewBlockedAlarmReason);
        TextView textViewExpiry = view.findViewById(R.id.textViewBlockedAlarmExpiry);

        textViewGroup.setText(cursor.getString(BlockedMessagesProvider.GROUP_COLUMN));
        textViewMessage.setText(cursor.getString(BlockedMessagesProvider.MESSAGE_COLUMN));
        textViewTime.setText(DateTimeFormatter.INSTANCE.formatTimestamp(cursor.getLong(BlockedMessagesProvider.DATE_COLUMN)));

        // Only these two reason codes set a text; any other value sets none.
        switch (cursor.getInt(BlockedMessagesProvider.BLOCK_REASON_COLUMN)) {
            case BlockedMessagesProvider.BLOCK_REASON_GROUP_SETTING:
                textViewReason.setText(R.string.blocked_reason_group_setting);
                break;
            case BlockedMessagesProvider.BLOCK_REASON_TIME_SETTING:
                textViewReason.setText(R.string.blocked_reason_time_setting);
                break;
        }

        // Alarms without an expiry date show no expiry line.
        if (cursor.isNull(BlockedMessagesProvider.EXPIRATION_COLUMN)) {
            // Both branches set the visibility, because a recycled row may come from an alarm that
            // did show an expiry.
            textViewExpiry.setVisibility(View.GONE);
        } else {
            textViewExpiry.setText(context.getString(R.string.blocked_alarm_expiry,
                    DateTimeFormatter.INSTANCE.formatTimestamp(cursor.getLong(BlockedMessagesProvider.EXPIRATION_COLUMN))));
            textViewExpiry.setVisibility(View.VISIBLE);
        }
    }
}
