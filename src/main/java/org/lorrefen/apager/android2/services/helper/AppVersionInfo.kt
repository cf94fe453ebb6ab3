package org.lorrefen.apager.android2.services.helper

import android.content.Context

/**
 * Version of the installed app, as the package manager reports it.
 */
object AppVersionInfo {

    fun getVersionName(context: Context): String? {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }
}
