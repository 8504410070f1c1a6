/*
 * Groups the capture flag, optional watermark and callback settings, and the required content
 * settings.
 */
package com.peldavo.nplayer.sdk

data class SessionSettings(
        val captureAllowed: Boolean,
        val watermark: WatermarkSettings?,
        val callback: CallbackSettings?,
        val content: ContentSettings
)
