/*
 * Holds a saved playback position, with an optional title for it.
 */
package app.model

import java.time.Duration

data class DrmAgentBookmark(
    val title: String?,
    val position: Duration
)
