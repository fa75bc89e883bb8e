/*
 * Waits for the DownloadManager completion broadcast of one download. It unregisters itself and
 * then installs the downloaded APK.
 */
package com.example.karma

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

class UpdateInstallReceiver(
    private val id: Long,
    private val activity: MainActivity,
    private val apkFile: File
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val dId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // Broadcasts for other downloads, or with no id extra (read as -1), are ignored.
        if (dId != id) return
        // Any failure while unregistering is swallowed, so the install still runs.
        try { activity.unregisterReceiver(this) } catch (_: Exception) {}
        activity.installApk(apkFile)
    }
}
