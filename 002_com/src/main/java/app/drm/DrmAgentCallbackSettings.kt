/*
 * Data class grouping a callback URL, a Duration interval and a nullable authorization value.
 */
package app.drm

import java.time.Duration

data class DrmAgentCallbackSettings(
    val url: String,
    val interval: Duration,
    val authorization: String?
)
