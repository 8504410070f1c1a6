package com.peldavo.nplayer.sdk

import java.time.Duration

/**
 * Watermark of a DRM session: the text is shown for [duration], then hidden for [interval].
 * [textSize] is a fraction of the view height, [textOpacity] runs from 0 to 1.
 */
data class WatermarkSettings(
    val interval: Duration,
    val duration: Duration,
    val position: Position,
    val textColor: String,
    val textOpacity: Double,
    val textSize: Double,
    val text: String
) {
    /**
     * Fixed corners or center, or a random place: anywhere, or inside one of six regions (three
     * columns, two rows, numbered row by row).
     */
    enum class Position {
        TopLeft,
        TopRight,
        BottomLeft,
        BottomRight,
        Center,
        Random,
        RandomInRegion1,
        RandomInRegion2,
        RandomInRegion3,
        RandomInRegion4,
        RandomInRegion5,
        RandomInRegion6
    }
}
