/*
 * A subtitle track that holds its cues, gets a random UUID id by default and can look up the cues
 * showing at a given time.
 */
package com.peldavo.nplayer.sdk

import java.time.Duration
import java.util.UUID

data class TextTrack(
    val label: String?,
    val language: String?,
    val mimeType: String,
    val cues: List<TextCue>,
    val id: String = UUID.randomUUID().toString(),
    val selectionFlags: Int = 0,
    var isSelected: Boolean = false
) {
    fun getCuesAt(at: Duration): List<TextCue> {
        val cues = mutableListOf<TextCue>()
        for (cue in this.cues) {
            // Both ends of the range are inclusive, so at 5 s a cue ending at 5 s and a cue
            // starting at 5 s are both returned.
            if (at in cue.startTime..cue.endTime) {
                cues.add(cue)
            }
        }
        return cues
    }
}
