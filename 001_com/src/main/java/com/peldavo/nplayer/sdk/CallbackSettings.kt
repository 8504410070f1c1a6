/*
 * Callback target: URL, interval and an optional authorization value.
 */
package com.peldavo.nplayer.sdk

import java.time.Duration

data class CallbackSettings(
    val url: String,
    val interval: Duration,
    val authorization: String?
)
