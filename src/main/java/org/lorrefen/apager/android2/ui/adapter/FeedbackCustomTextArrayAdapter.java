package org.lorrefen.apager.android2.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.lorrefen.apager.android2.model.FeedbackCustomTextData;

/**
 * Shows the text of each feedback template. The adapter works on the caller's list, so clear()
 * also empties that list.
 */
public class FeedbackCustomTextArrayAdapter extends ArrayAdapter<FeedbackCustomTextData> {

    public FeedbackCustomTextArrayAdapter(Context context, List<FeedbackCustomTextData> customTexts) {
        super(context, android.R.layout.simple_list_item_1, customTexts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setText(getItem(position).getCustomText());
        return textView;
    }
}
