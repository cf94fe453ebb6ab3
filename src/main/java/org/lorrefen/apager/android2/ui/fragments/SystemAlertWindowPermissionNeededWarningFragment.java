/*
 * Shows a layout warning about the overlay permission and drives a two-step dialog chain for
 * getting it. The first dialog explains the permission, and its OK opens a reboot notice, whose OK
 * in turn opens the system overlay settings through BackgroundActivityStartPermissionHelper. Both
 * dialogs are built on the fragment's own context, so showPermissionDialog should be called while
 * the fragment is attached.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.ui.helper.BackgroundActivityStartPermissionHelper;

public class SystemAlertWindowPermissionNeededWarningFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.system_alert_window_permission_warning_fragment, container, false);
        return view;
    }

    /**
     * Shows the permissions required dialog which asks the user for system alert window permission.
     */
    public void showPermissionDialog(final Activity activity) {
        // A finishing or absent activity gets no dialog, since it would be shown over a window
        // that is going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(this.getContext())
                .setTitle(R.string.permissions_required_title)
                .setMessage(R.string.system_alert_window_permission_required_explanation)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> showDoubleCheckRebootDialog(activity))
                .setNeutralButton(R.string.dialog_cancel, null)
                .show();
    }

    private void showDoubleCheckRebootDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog rebootAlert = new AlertDialog.Builder(this.getContext())
                .setTitle(R.string.reboot_required)
                .setMessage(R.string.reboot_confirmation)
                .setNeutralButton(R.string.ok, (dialogInterface, i) -> {
                    // The activity serves as the context for the settings launch; before Android Q
                    // this call does nothing.
                    BackgroundActivityStartPermissionHelper.askUserToSetPermission(activity);
                })
                .show();
    }

}
