/*
 * Checks that PlayerAgent.shared.parseSubtitle turns SubRip bytes holding two cues into a single
 * application/x-subrip track. Each cue carries its index, start, end and text, and the italic tags
 * are removed from the text.
 */
package com.peldavo.nplayer.sdk

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerAgentTest {
    @Test
    fun srtWithTwoCuesGivesTwoCues() {
        // Timestamps such as 00:00:02,500 become Duration.ofMillis(2500), and the second cue's <i>
        // tags are stripped to leave "World".
        val srt = "1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\n<i>World</i>\n"
        val track = PlayerAgent.shared.parseSubtitle(srt.toByteArray()).single()
        assertEquals("application/x-subrip", track.mimeType)
        assertEquals(
            listOf(
                TextCue("1", Duration.ofMillis(1000), Duration.ofMillis(2500), "Hello"),
                TextCue("2", Duration.ofMillis(3000), Duration.ofMillis(4000), "World")
            ),
            track.cues
        )
    }
}
