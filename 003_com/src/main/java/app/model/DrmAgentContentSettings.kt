/*
 * Optional last played position and last sync instant for content.
 */
package app.model

import java.time.Duration
import java.time.Instant

data class DrmAgentContentSettings(val lastPlayedTime: Duration?, val lastSyncedAt: Instant?)
