/*
 * Robolectric test that pressing the update-check button enqueues exactly one DownloadManager
 * request for the update APK, and that only a completion broadcast carrying that request's id
 * starts an install intent for the APK's content URI.
 */
package com.example.karma

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @Test
    fun checkUpdateDownloadsTheApkAndOnlyItsCompletionOpensTheInstaller() {
        val activity = loaded(Provider().meta())
        activity.press(R.id.btnCheckUpdate)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The request id is found by scanning 0 to 3 for the first non-null request; first throws
        // if none is found in that range.
        val id = (0L..3L).first { downloads.getRequest(it) != null }
        assertTrue(shadowOf(downloads.getRequest(id)).uri.toString().endsWith("/api/app-update.apk"))

        fun complete(downloadId: Long) {
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId))
            // Idling the main looper delivers the broadcast before the assertions run.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A neighbouring id that is not the enqueued download must start nothing.
        complete(id + 1)
        assertNull(shadowOf(activity).nextStartedActivity)
        complete(id)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.example.karma.fileprovider/updates/karma-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer needs the read grant to open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
