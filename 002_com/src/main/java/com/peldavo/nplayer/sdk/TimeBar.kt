/*
 * Extends the media3 time bar so its colors come from the shared appearance tint and it shades the
 * parts of the bar outside a repeat range. Setting repeatRange and setDuration both feed onDraw,
 * which paints darker rectangles over the span before the range start and the span after its end.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.annotation.OptIn
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar

@OptIn(UnstableApi::class)
internal class TimeBar(context: Context, attrs: AttributeSet? = null) : DefaultTimeBar(context, attrs) {
    internal var repeatRange: MediaPlayer.RepeatRange? = null
        set(value) {
            field = value
            invalidate()
        }
    private val tintColor: Color
        get() = MediaPlayerView.appearance.tintColor
    private var duration: Long? = null
    private val paint = Paint()

    init {
        hideScrubber(true)
        setColor(tintColor)
    }

    internal fun setColor(tintColor: Color) {
        setPlayedColor(tintColor.toArgb())
        // Unplayed, buffered and overlay colors use the tint at 40%, 50% and 30% of its lightness,
        // so they are darker shades of the same hue.
        setUnplayedColor(adjustLightness(tintColor.toArgb(), 0.4f))
        setBufferedColor(adjustLightness(tintColor.toArgb(), 0.5f))
        paint.color = adjustLightness(tintColor.toArgb(), 0.3f)
    }

    // Scales the HSL lightness of the given color by the given factor.
    private fun adjustLightness(color: Int, factor: Float): Int {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        hsl[2] *= factor
        return ColorUtils.HSLToColor(hsl)
    }

    override fun setDuration(duration: Long) {
        super.setDuration(duration)
        this.duration = duration
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val repeatRange = this.repeatRange ?: return
        // A duration that is zero or not yet set skips the overlay, which also avoids dividing by
        // zero below.
        val duration = this.duration?.takeIf { it != 0L } ?: return

        val repeatStart = repeatRange.start.toMillis()
        if (repeatStart > 0) {
            // For example, a 1000 px canvas, a 60000 ms duration and a range starting at 15000 ms
            // shade the first 250 px.
            val width = (canvas.width * repeatStart / duration).toInt()
            canvas.drawRect(Rect(0, 0, width, canvas.height), paint)
        }

        val repeatEnd = repeatRange.end.toMillis()
        if (repeatEnd < duration) {
            val radius = canvas.width
            // This measures from the right edge: with the same numbers, a range ending at 45000 ms
            // shades the last 250 px.
            val width = ((duration - repeatEnd) * canvas.width / duration).toInt()
            canvas.drawRect(Rect(radius - width, 0, radius, canvas.height), paint)
        }
    }
}
