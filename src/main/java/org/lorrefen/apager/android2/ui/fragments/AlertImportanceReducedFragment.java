/*
 * Shows a fixed layout and nothing else: onCreateView inflates the importance-reduced view with
 * attachToRoot false, so the fragment manager adds it to the container.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.lorrefen.apager.android2.R;

public class AlertImportanceReducedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alert_importance_reduced_fragment, container, false);
    }

    public AlertImportanceReducedFragment() {
    }
}
