/*
 * Starts DokiActivity from the given context through one static call.
 */
package org.lorrefen.apager.android2.ui.wizard

import android.content.Context

import dev.doubledot.doki.ui.DokiActivity

object DokiStarter {

    fun startDoki(context: Context) {
        DokiActivity.start(context)
    }
}
