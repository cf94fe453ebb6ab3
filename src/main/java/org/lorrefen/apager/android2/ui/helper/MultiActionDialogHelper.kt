/*
 * Shows a cancelable AlertDialog with two buttons, each running the caller's callback.
 */
package org.lorrefen.apager.android2.ui.helper

import android.app.AlertDialog
import android.content.Context

object MultiActionDialogHelper {

    fun showTwoChoicesDialog(context: Context,
                            title: String,
                            message: String,
                            choiceOneText: String,
                            onChoiceOneClick: () -> Unit,
                            choiceTwoText: String,
                            onChoiceTwoClick: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(true)

        // Choice one is the positive button and choice two the neutral one. Dismissing with back
        // or an outside tap runs neither callback.
        builder.setPositiveButton(choiceOneText) { _, _ ->
            onChoiceOneClick()
        }

        builder.setNeutralButton(choiceTwoText) { _, _ ->
            onChoiceTwoClick()
        }

        builder.show()
    }

}
