/*
 * Extends the media3 time bar to shade the parts lying outside an A-B repeat range. The scrubber
 * is hidden and the colors come from the shared appearance tint. Setting repeatRange triggers a
 * redraw, and onDraw paints the shaded bands on top of the default drawing, scaled by the duration
 * kept in setDuration.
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

// ====================================================================
// View to implement A-B repeat range view

@OptIn(UnstableApi::class)
class TimeBar(
  context: Context,
  attrs: AttributeSet? = null,
) : DefaultTimeBar(context, attrs) {

  private val paint = Paint()

  init {
    hideScrubber(true)
    setColor(tintColor())
  }

  private fun tintColor(): Color {
    return MediaPlayerView.appearance.tintColor
  }

  // Derives the unplayed, buffered and out-of-range colors by darkening the tint's lightness
  internal fun setColor(tintColor: Color) {
    setPlayedColor(tintColor.toArgb())
    val unplayedFactor = 0.4f
    setUnplayedColor(ColorUtils.HSLToColor(FloatArray(3).also {
      ColorUtils.colorToHSL(tintColor.toArgb(), it)
      it[2] *= unplayedFactor
    }))
    val bufferedFactor = 0.5f
    setBufferedColor(ColorUtils.HSLToColor(FloatArray(3).also {
      ColorUtils.colorToHSL(tintColor.toArgb(), it)
      it[2] *= bufferedFactor
    }))
    // This darkest shade, at 30% of the tint's lightness, fills the parts outside the repeat range
    // in onDraw.
    val paintFactor = 0.3f
    paint.color = ColorUtils.HSLToColor(FloatArray(3).also {
      ColorUtils.colorToHSL(tintColor.toArgb(), it)
      it[2] *= paintFactor
    })
  }

  internal var repeatRange: MediaPlayer.RepeatRange? = null
    set(value) {
      field = value
      invalidate()
    }

  /**
   * Kept because onDraw needs the total length to turn range times into pixels.
   */
  private var duration: Long? = null

  override fun setDuration(duration: Long) {
    super.setDuration(duration)
    this.duration = duration
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val repeatRange = repeatRange
    // A zero duration is treated as unknown, so the pixel math below never divides by zero.
    val duration = duration?.takeIf { it != 0L }
    if (repeatRange != null && duration != null) {
      val start = repeatRange.start.toMillis()
      if (start > 0) {
        // Shades from the left edge up to the range start. For example, width 1000, start 20000 ms
        // and duration 100000 ms give a band from 0 to 200.
        val rect = Rect(0, 0, (canvas.width * start / duration).toInt(), canvas.height)
        canvas.drawRect(rect, paint)
      }
      val end = repeatRange.end.toMillis()
      if (end < duration) {
        // Mirrors the left band from the right edge: end 80000 ms of 100000 ms at width 1000
        // shades 800 to 1000.
        val rect = Rect(canvas.width - ((duration - end) * canvas.width / duration).toInt(), 0, canvas.width, canvas.height)
        canvas.drawRect(rect, paint)
      }
    }
  }
}
