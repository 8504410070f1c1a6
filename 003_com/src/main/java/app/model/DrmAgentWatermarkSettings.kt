/*
 * Watermark timing, position and text styling, with the color as a string.
 */
package app.model

import java.time.Duration

data class DrmAgentWatermarkSettings(
    val interval: Duration,
    val duration: Duration,
    val position: DrmAgentWatermarkPosition,
    val textColor: String,
    val textOpacity: Double,
    val textSize: Double,
    val text: String)
