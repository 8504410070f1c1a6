/*
 * Checks that the events of one played item reach three kinds of subscriber in the same order: a
 * Listener added with addEventListener, a Listener added with addListener, and one EventHandler
 * lambda per event. Each subscriber writes to its own list of strings. The test loads a 1 s WAV,
 * pauses after 300 ms, resumes, and waits for the end. It then compares each list with one
 * expected sequence after runs of repeated entries are collapsed.
 */
package com.peldavo.nplayer.sdk

import androidx.media3.common.Player
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaPlayerEventsTest {
    /**
     * Only the duration callback records its value, so every time update reads the same
     * "TimeUpdate" and consecutive ones collapse into one.
     */
    private fun recorder(heard: MutableList<String>) = object : MediaPlayer.Listener {
        override fun onDurationChange(duration: Duration) { heard += "DurationChange $duration" }
        override fun onPlay() { heard += "Play" }
        override fun onPause() { heard += "Pause" }
        override fun onTimeUpdate(position: Duration) { heard += "TimeUpdate" }
        override fun onEnded() { heard += "Ended" }
    }

    @Test
    fun listenersHearThePlayedItemsEvents() {
        val player = MediaPlayer(RuntimeEnvironment.getApplication())
        // One list per subscriber: heard[0] and heard[1] belong to the two recorders and heard[2]
        // to the handlers.
        val heard = List(3) { mutableListOf<String>() }
        val listeners = listOf(recorder(heard[0]), recorder(heard[1]))
        player.addEventListener(listeners[0])
        player.addListener(listeners[1])
        listOf(
            EventHandler.DurationChange { heard[2] += "DurationChange $it" },
            EventHandler.Play { heard[2] += "Play" },
            EventHandler.Pause { heard[2] += "Pause" },
            EventHandler.TimeUpdate { heard[2] += "TimeUpdate" },
            EventHandler.Ended { heard[2] += "Ended" },
        ).forEach { player.addEventHandler(it) }

        player.load(wavUri(1000))
        // Pausing only after 300 ms of playback puts at least one TimeUpdate between the first
        // Play and the Pause.
        idleUntil { player.currentTime >= Duration.ofMillis(300) }
        player.pause()
        player.play()
        idleUntil { player.playbackState == Player.STATE_ENDED }

        // "PT1S" is the ISO-8601 text of the WAV's 1000 ms Duration.
        val expected = listOf("DurationChange PT1S", "Play", "TimeUpdate", "Pause", "Play", "TimeUpdate", "Ended")
        // An event is kept only when it differs from the one before it. For example, Play,
        // TimeUpdate, TimeUpdate, Pause becomes Play, TimeUpdate, Pause, so the number of time
        // updates does not affect the result.
        heard.forEach { events ->
            assertEquals(expected, events.filterIndexed { i, event -> i == 0 || event != events[i - 1] })
        }
        assertEquals(2, listeners.size)
    }
}
