/*
 * Shows a warning view about notification permission and can walk the user through granting it.
 * showPermissionDialog explains the need, and its OK button calls requestNotificationPermission.
 * On Android 13 and later, that asks the system for POST_NOTIFICATIONS through this fragment. On
 * older versions it shows a hint dialog instead.
 */
package org.lorrefen.apager.android2.ui.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.logging.MyLogger

class NotificationPermissionNeededWarningFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.notification_permission_warning_fragment,
            container,
            false
        )
    }

    /**
     * Does nothing for a null or finishing activity. The dialog is built on the fragment's
     * context, so the fragment should be attached. The cancel button only dismisses it.
     */
    fun showPermissionDialog(activity: Activity?) {
        if (activity == null || activity.isFinishing) {
            return
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.permissions_required_title)
            .setMessage(R.string.notification_permission_required_explanation)
            .setPositiveButton(
                R.string.ok
            ) { _: DialogInterface?, _: Int ->
                requestNotificationPermission(
                    activity
                )
            }
            .setNeutralButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun requestNotificationPermission(activity: Activity?) {
        // Checked again because the activity may finish while the dialog is open. The activity is
        // used only for this check, and the request goes through the fragment, so the fragment
        // receives the result.
        if (activity == null || activity.isFinishing) {
            return
        }
        MyLogger.d(TAG, "requestNotificationPermission()")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                6666
            )
        } else {
            // Before API 33, notifications need no runtime grant, so only an informational dialog
            // is shown.
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.hint)
                .setMessage(
                    R.string.notification_permission_version_before_android13
                )
                .setNeutralButton(R.string.ok, null)
                .show()
        }
    }

    companion object {
        private const val TAG = "NotificationPermissionNeededWarningFragment"
    }
}
