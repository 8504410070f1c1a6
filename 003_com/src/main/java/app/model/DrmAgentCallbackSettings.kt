/*
 * Callback settings: an endpoint URL, an interval as a Duration, and optional authorization.
 */
package app.model

import java.time.Duration

data class DrmAgentCallbackSettings(
    val url: String,
    val interval: Duration,
    val authorization: String?)
