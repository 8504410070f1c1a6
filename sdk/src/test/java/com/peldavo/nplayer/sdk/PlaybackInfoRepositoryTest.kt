/*
 * Checks that saved playback rows outlive the repository instance that wrote them. A fresh
 * PlaybackInfoRepository reads back the position and duration saved for a stream URI, while the
 * row for a local file that was deleted in the meantime is no longer found.
 */
package com.peldavo.nplayer.sdk

import android.net.Uri
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackInfoRepositoryTest {
    @Test
    fun positionSurvivesANewRepositoryAndRowsOfDeletedFilesGo() {
        val context = RuntimeEnvironment.getApplication()
        // The DRM agent is created before the first repository is built.
        DrmAgent.create(context)
        val stream = Uri.parse("https://media.example/a.mp4")
        val file = File(context.filesDir, "b.mp4").apply { writeText("x") }
        PlaybackInfoRepository(context).apply {
            // getOrNew supplies a row for the URI, copy sets the fields, and save stores the
            // result.
            save(getOrNew(stream).copy(lastPlayedTime = Duration.ofSeconds(42), duration = Duration.ofSeconds(90)))
            save(getOrNew(Uri.fromFile(file)).copy(lastPlayedTime = Duration.ofSeconds(7)))
        }
        // The file is deleted before the second repository is built, so that instance drops its
        // row. The https row has no local file and stays.
        file.delete()
        val repository = PlaybackInfoRepository(context)
        assertEquals(Duration.ofSeconds(42), repository.findBy(stream)?.lastPlayedTime)
        assertEquals(Duration.ofSeconds(90), repository.findBy(stream)?.duration)
        assertNull(repository.findBy(Uri.fromFile(file)))
    }
}
