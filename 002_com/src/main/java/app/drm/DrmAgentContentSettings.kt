/*
 * Data class holding a nullable last played Duration and a nullable last synced Instant.
 */
package app.drm

import java.time.Duration
import java.time.Instant

data class DrmAgentContentSettings(
    val lastPlayedTime: Duration?,
    val lastSyncedAt: Instant?
)
