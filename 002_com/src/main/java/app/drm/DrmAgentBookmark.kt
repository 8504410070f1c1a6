/*
 * Pairs a position Duration with a title that may be null.
 */
package app.drm

import java.time.Duration

data class DrmAgentBookmark(val title: String?, val position: Duration)
