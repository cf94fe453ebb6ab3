/*
 * Shows a warning layout and can open a dialog that explains an additional app is needed. The
 * positive button opens a store page through an ACTION_VIEW intent; both buttons write the same
 * shown flag to the given preferences.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.lorrefen.apager.android2.R;

public class SMSPermissionWarningFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sms_permission_warning_fragment, container, false);
    }

    /**
     * The caller passes the preferences where the flag is kept; the fragment must be attached,
     * because the dialog is built from getContext.
     */
    public void showPermissionDialog(SharedPreferences prefs) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.additional_app_required)
                .setMessage(R.string.additional_app_required_explanation)
                .setPositiveButton(
                        R.string.ok,
                        (dialog, which) -> {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.jalrenia.ASMS")
                            ));

                            // Written asynchronously with apply; the negative button writes the
                            // same key, so the flag is set whichever button closes the dialog.
                            prefs.edit().putBoolean(
                                    "pref_key_sms_permission_hint_shown_new",
                                    true
                            ).apply();
                        }
                )
                .setNegativeButton(
                        R.string.dialog_cancel,
                        (dialog, which) -> prefs
                                .edit()
                                .putBoolean(
                                        "pref_key_sms_permission_hint_shown_new",
                                        true
                                )
                                .apply()
                )
                .show();
    }
}
