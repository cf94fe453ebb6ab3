package org.lorrefen.apager.android2.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.model.FeedbackCustomTextData;

/**
 * Shows the text of each feedback template with a box that marks it as a favourite; favourites
 * are offered as quick answers in the alarm's detail view. The adapter works on the caller's
 * list, so clear() also empties that list, and a changed box changes the entry in that list.
 */
public class FeedbackCustomTextArrayAdapter extends ArrayAdapter<FeedbackCustomTextData> {

    public FeedbackCustomTextArrayAdapter(Context context, List<FeedbackCustomTextData> customTexts) {
        super(context, R.layout.feedback_custom_text_item, R.id.textViewCustomText, customTexts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        FeedbackCustomTextData data = getItem(position);
        ((TextView) row.findViewById(R.id.textViewCustomText)).setText(data.getCustomText());
        CheckBox favorite = row.findViewById(R.id.checkBoxFavorite);
        // a recycled row must not report its old entry's state to the new one
        favorite.setOnCheckedChangeListener(null);
        favorite.setChecked(data.isFavorite());
        favorite.setOnCheckedChangeListener((button, checked) -> data.setFavorite(checked));
        return row;
    }
}
