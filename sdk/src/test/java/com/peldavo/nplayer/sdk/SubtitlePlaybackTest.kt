/*
 * Plays a 5 s WAV with a side-loaded SubRip file through presentMediaPlayer, with a
 * MediaPlaybackService created by hand. It then checks the JavaScript the subtitle WebView was
 * given: each cue's text while the cue is on, and an empty text after it. Polling records every
 * new setText call together with the player's position at that moment. This lets the test check
 * both the order of the texts and that each cue appeared within its own time range.
 */
package com.peldavo.nplayer.sdk

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import com.peldavo.nplayer.sdk.extensions.presentMediaPlayer
import java.io.File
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

    @Test
    fun sideLoadedSrtCuesShowInThePlayerAtTheirTimes() {
        val service = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        // Binding to this component returns the hand-made service's binder, so the activity's
        // controller drives this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        // Robolectric's AudioTrack counts audio as played once written, so the audio track is
        // left out and the position follows the clock.
        service.mediaPlayer.trackSelectionParameters = service.mediaPlayer.trackSelectionParameters
            .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()

        // Cue 1 runs from 1000 to 2000 ms and cue 2 from 3000 to 4000 ms.
        val srt = File(app.cacheDir, "movie.srt").apply {
            writeText("1\n00:00:01,000 --> 00:00:02,000\nFirst cue\n\n2\n00:00:03,000 --> 00:00:04,000\nSecond cue\n")
        }
        val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(srt))
            .setMimeType(MimeTypes.APPLICATION_SUBRIP).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The subtitle is marked SELECTION_FLAG_DEFAULT, so it is selected without the user
        // choosing it.
        host.presentMediaPlayer(MediaItem.Builder().setUri(wavUri(5000)).setSubtitleConfigurations(listOf(subtitle)).build())
        val activity = Robolectric.buildActivity(MediaPlayerActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.media_player_fragment_container_id)
        val view = (fragment as MediaPlayerBaseFragment).playerView!!.subtitleView
        // Finishing the page load lets the view start sending text to the page.
        shadowOf(view).webViewClient.onPageFinished(view, null)

        // What the page was given, with the playing position at that moment.
        val shown = mutableListOf<Pair<Long, String?>>()
        idleUntil {
            val text = shadowOf(view).lastEvaluatedJavascript
            // A call is noted only when it differs from the last one noted, so a repeat of the
            // same text does not add an entry.
            if (text?.startsWith("setText") == true && text != shown.lastOrNull()?.second) {
                // The position is read at the moment the text is seen.
                shown += service.mediaPlayer.currentPosition to text
            }
            service.mediaPlayer.playbackState == Player.STATE_ENDED
        }
        activity.finish()
        // The service was created by hand, so it is destroyed by hand.
        service.onDestroy()

        assertEquals(
            listOf("setText('First cue')", "setText('')", "setText('Second cue')", "setText('')"),
            shown.map { it.second }
        )
        // The first cue must appear between 1000 and 2000 ms and the second between 3000 and 4000
        // ms; the message lists everything that was recorded.
        assertTrue("$shown", shown[0].first in 1000..2000 && shown[2].first in 3000..4000)
    }
}
