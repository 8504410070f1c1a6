/*
 * These tests drive DownloadManager against Robolectric's shadow of the system download service.
 * One test adds two items and marks one request successful, writing a temp file and sending the
 * completion broadcast. It marks the other request failed with no broadcast. It then checks final
 * statuses, the moved file, progress and the listener calls. The other test checks that a DRM item
 * whose key the agent refuses fails with the no-access-rights code. Both create DrmAgent first,
 * and a @Before hook clears the static manager singleton so each test gets a manager built on its
 * own application.
 */
package com.peldavo.nplayer.sdk

import android.app.DownloadManager.EXTRA_DOWNLOAD_ID
import android.app.DownloadManager.STATUS_FAILED
import android.app.DownloadManager.STATUS_SUCCESSFUL
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.net.toFile
import androidx.media3.common.MediaItem
import com.peldavo.nplayer.sdk.extensions.withDrmConfiguration
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    // Each test stands for a fresh process: the singleton of an earlier test holds its application.
    @Before
    fun forgetSharedManager() {
        // This uses reflection to null the static field, so DownloadManager.create builds a new
        // instance here.
        DownloadManager::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * It polls every 20 ms for up to 10 s. It then waits a little longer and idles the main looper
     * so listener calls posted there run. The final assert reports a timeout as a wrong status.
     */
    private fun awaitStatus(manager: DownloadManager, id: UUID, status: DownloadItem.Status) {
        val end = System.currentTimeMillis() + 10_000
        while (manager.getItems().single { it.id == id }.status != status && System.currentTimeMillis() < end) {
            Thread.sleep(20)
        }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(status, manager.getItems().single { it.id == id }.status)
    }

    @Test
    fun oneItemCompletesThroughTheReceiverAndOneFailsInTheSystem() {
        DrmAgent.create(context)
        val manager = DownloadManager.create(context)
        val calls = mutableListOf<String>()
        manager.addListener(object : DownloadManager.Listener {
            override fun onItemAdded(item: DownloadItem) { calls += "added ${item.displayPath}" }
            override fun onStatusChanged(item: DownloadItem) { calls += "${item.displayPath} ${item.status}" }
        })
        val target = File(context.filesDir, "a.mp4")
        val a = manager.add(Uri.parse("https://media.example/a.mp4"), Uri.fromFile(target))
        val b = manager.add(Uri.parse("https://media.example/b.mp4"), Uri.fromFile(File(context.filesDir, "b.mp4")))
        awaitStatus(manager, a, DownloadItem.Status.Downloading)
        awaitStatus(manager, b, DownloadItem.Status.Downloading)

        val system = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        // This maps each request's last path segment to its id by probing ids 0 to 99 in the
        // shadow. Both requests must have ids in that range.
        val requests = (0L..99L).mapNotNull { id -> shadowOf(system).getRequest(id)?.let { shadowOf(it).uri.lastPathSegment to id } }.toMap()
        val requestA = shadowOf(shadowOf(system).getRequest(requests.getValue("a.mp4")))
        // These 5 bytes go to the system's temporary destination. The checks below expect them
        // moved to target and the temp file removed.
        val temp = requestA.destination.toFile().apply { writeText("movie") }
        requestA.status = STATUS_SUCCESSFUL
        // Item b gets no broadcast, so its failure must be found without one.
        shadowOf(shadowOf(system).getRequest(requests.getValue("b.mp4"))).status = STATUS_FAILED
        context.sendBroadcast(Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, requests.getValue("a.mp4")))
        shadowOf(Looper.getMainLooper()).idle()

        awaitStatus(manager, a, DownloadItem.Status.Completed)
        awaitStatus(manager, b, DownloadItem.Status.Failed)
        assertEquals("movie", target.readText())
        // The size comes from the file, though no poll saw it.
        assertEquals(DownloadItem.Progress(5, 5), manager.getItems().single { it.id == a }.progress)
        assertFalse(temp.exists())
        // The queue and poll threads run beside the caller, so the calls' order is not fixed.
        val expected = listOf("added a.mp4", "added b.mp4", "a.mp4 Downloading", "b.mp4 Downloading", "a.mp4 Completed", "b.mp4 Failed")
        // Sorting both lists compares them as multisets, ignoring order.
        assertEquals(expected.sorted(), calls.sorted())
    }

    @Test
    fun drmItemFailsWhenTheAgentRefusesItsAuthKey() {
        DrmAgent.create(context)
        val manager = DownloadManager.create(context)
        // The app1/user1 configuration marks the item as DRM, so the agent is asked for its key.
        val id = manager.add(MediaItem.fromUri("https://media.example/c.mp4").withDrmConfiguration("app1", "user1"))
        awaitStatus(manager, id, DownloadItem.Status.Failed)
        val item = manager.getItems().single { it.id == id }
        // The agent's refusal, not the 1000 of any other error.
        assertEquals(MediaPlayerException.ERROR_CODE_NO_ACCESS_RIGHTS, item.failedReason?.rawValue)
    }
}
