/*
 * Subtitle track with optional label and language, a MIME type and a mutable cue list.
 */
package app.model

data class DrmAgentSubtitleTrack(
    val label: String?,
    val language: String?,
    val mimeType: String, val cues: ArrayList<DrmAgentSubtitleCue>)
