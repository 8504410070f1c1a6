/*
 * Checks MediaPlayerGuard's device check, which answers through a callback. It reports false on
 * the clean test device and true once a file exists at one of its rooted file paths. A separate
 * assertion checks that an empty list of blocked build patterns matches no build.
 */
package com.peldavo.nplayer.sdk

import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPlayerGuardTest {
    @Test
    fun cleanDevicePassesAndARootedPathIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        val guard = MediaPlayerGuard(app)
        val results = mutableListOf<Boolean>()
        // The outside list cannot be fetched here, so the bundled one is loaded.
        guard.check { results += it }
        // The first check answers asynchronously, so the main looper runs until the callback has
        // added a result.
        idleUntil { results.isNotEmpty() }
        assertEquals(true, "/system/xbin/su" in guard.rootedFilePaths)

        // An empty file named su in the app's files folder, added to the path list, is what makes
        // the second check report true.
        guard.rootedFilePaths += File(app.filesDir, "su").apply { writeText("") }.path
        guard.check { results += it }
        // Once the lists are loaded, a single idle of the main looper is enough for the second
        // answer in this test.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, true), results)

        // A list without build patterns blocks no build.
        guard.blockedBuildPatterns = arrayListOf()
        assertFalse(guard.matchesBlockedBuild())
    }
}
