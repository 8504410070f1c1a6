package com.peldavo.nplayer.sdk

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubtitlePlaybackTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 60_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "not reached" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    @Test
    fun sideLoadedSrtCuesShowInSubtitleViewAtTheirTimes() {
        val service = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        val component = ComponentName(app, MediaPlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        idleUntil { future.isDone }
        val controller = future.get()

        // 5 s of silence (mono 16-bit 8 kHz PCM WAV) and an SRT of two cues beside it.
        val data = 16 * 5000
        val wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        val media = File(app.cacheDir, "movie.wav").apply { writeBytes(wav.array() + ByteArray(data)) }
        val srt = File(app.cacheDir, "movie.srt").apply {
            writeText("1\n00:00:01,000 --> 00:00:02,000\nFirst cue\n\n2\n00:00:03,000 --> 00:00:04,000\nSecond cue\n")
        }
        val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(srt))
            .setMimeType(MimeTypes.APPLICATION_SUBRIP).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()

        // As the screen's player listener does, every cue group goes to a SubtitleView.
        val view = SubtitleView(app)
        val shown = mutableListOf<Pair<Long, String>>()
        controller.addListener(object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) {
                view.displayCues(cueGroup.cues)
                shown += service.mediaPlayer.currentPosition to shadowOf(view).lastEvaluatedJavascript
            }
        })
        // Robolectric's AudioTrack counts audio as played once written, so the audio track is
        // left out and the position follows the clock.
        controller.trackSelectionParameters =
            controller.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        controller.setMediaItem(
            MediaItem.Builder().setUri(Uri.fromFile(media)).setSubtitleConfigurations(listOf(subtitle)).build()
        )
        controller.prepare()
        controller.play()
        idleUntil { service.mediaPlayer.playbackState == Player.STATE_ENDED }
        controller.release()
        service.onDestroy()

        // Once each (media3's own SRT parse is not rendered), within the cue's time.
        assertEquals(
            listOf("setText('First cue')", "setText('')", "setText('Second cue')", "setText('')"),
            shown.map { it.second }
        )
        val (first, second) = shown[0].first to shown[2].first
        assertTrue("$shown", first in 1000..2000 && second in 3000..4000)
    }
}
