package com.peldavo.nplayer.sdk

import androidx.media3.common.Player
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaPlayerApiTest {
    private fun ms(millis: Long) = Duration.ofMillis(millis)

    @Test
    fun programsThePlayer() {
        val player = MediaPlayer(RuntimeEnvironment.getApplication())
        player.autoplay = false
        player.defaultPlaybackRate = 1.5f
        player.load(wavUri(30000))
        idleUntil { player.playbackState == Player.STATE_READY }
        assertEquals(1.5f, player.playbackRate)
        player.playbackRate = 1f
        assertEquals(1f, player.playbackParameters.speed)

        player.muted = true
        player.muted = true
        assertEquals(0f, player.volume)
        player.muted = false
        assertEquals(1f, player.volume)

        player.seekTo(ms(2000))
        player.seekBack(ms(500))
        player.seekForward(ms(250))
        assertEquals(ms(1750), player.currentTime)
        player.currentTime = ms(500)
        assertEquals(ms(500), player.currentTime)
        // The buffered range runs from the position to the buffered position, within the item.
        idleUntil { player.totalBufferedDuration > 0 }
        val buffered = player.buffered.ranges.single()
        assertEquals(ms(500) to ms(player.bufferedPosition), buffered.start to buffered.start + buffered.duration)
        assertTrue(buffered.start + buffered.duration <= player.duration)

        // Out of the range (before it or at its end) playback seeks back to its start; the
        // item's own repeats (from its duration to zero) are left out.
        val jumps = mutableListOf<Duration>()
        player.addEventHandler(EventHandler.PositionDiscontinuity { _, from, to -> if (from != player.duration) jumps += to })
        player.repeatRange = MediaPlayer.RepeatRange(ms(1000), ms(1500))
        player.play()
        idleUntil { jumps.size == 2 }
        assertEquals(listOf(ms(1000), ms(1000)), jumps)
    }
}
