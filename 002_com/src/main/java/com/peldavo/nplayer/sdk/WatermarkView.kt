/*
 * Shows a one-line text watermark over the player that blinks on and off, using settings read from
 * the attached MediaPlayer. Attaching a player, or getting its first rendered frame, reloads the
 * settings. Non-null settings style the text and start a chain of posted runnables that show it
 * for duration and hide it for interval. pendingTask always holds the next step, so the chain can
 * be cancelled. Each show picks a fresh position: either a fixed gravity or a random point in one
 * of six regions.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.Player
import java.lang.ref.WeakReference
import kotlin.random.Random

/**
 * Any position whose enum name contains "Random" is placed with margins at a random point instead
 * of with gravity.
 */
private val WatermarkSettings.Position.isRandom: Boolean
    get() {
        return this.name.contains("Random")
    }

/**
 * Regions form a grid of three columns and two rows. For example, region 2 or 5 gives an x
 * fraction between 1/3 and 2/3, and other random positions use the full width.
 */
private val WatermarkSettings.Position.randomX: Double
    get() {
        return when (this) {
            WatermarkSettings.Position.RandomInRegion1, WatermarkSettings.Position.RandomInRegion4 -> {
                Random.nextDouble(0.0, 1.0  / 3.0)
            }
            WatermarkSettings.Position.RandomInRegion2, WatermarkSettings.Position.RandomInRegion5 -> {
                Random.nextDouble(1.0  / 3.0, 2.0 / 3.0)
            }
            WatermarkSettings.Position.RandomInRegion3, WatermarkSettings.Position.RandomInRegion6 -> {
                Random.nextDouble(2.0  / 3.0, 1.0)
            }
            else -> Random.nextDouble(0.0, 1.0)
        }
    }

private val WatermarkSettings.Position.randomY: Double
    get() {
        return when (this) {
            WatermarkSettings.Position.RandomInRegion1, WatermarkSettings.Position.RandomInRegion2, WatermarkSettings.Position.RandomInRegion3 -> {
                Random.nextDouble(0.0, 1.0  / 2.0)
            }
            WatermarkSettings.Position.RandomInRegion4, WatermarkSettings.Position.RandomInRegion5, WatermarkSettings.Position.RandomInRegion6 -> {
                Random.nextDouble(1.0  / 2.0, 1.0)
            }
            else -> Random.nextDouble(0.0, 1.0)
        }
    }

/**
 * Only the five fixed positions map to a gravity; any other position gets NO_GRAVITY.
 */
private val WatermarkSettings.Position.textGravity: Int
    get() {
        return when (this) {
            WatermarkSettings.Position.TopLeft -> Gravity.TOP or Gravity.LEFT
            WatermarkSettings.Position.TopRight -> Gravity.TOP or Gravity.RIGHT
            WatermarkSettings.Position.BottomLeft -> Gravity.BOTTOM or Gravity.LEFT
            WatermarkSettings.Position.BottomRight -> Gravity.BOTTOM or Gravity.RIGHT
            WatermarkSettings.Position.Center -> Gravity.CENTER
            else -> Gravity.NO_GRAVITY
        }
    }

internal class WatermarkView(context: Context): FrameLayout(context) {
    private val textView = TextView(context).apply {
        visibility = View.INVISIBLE
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }
    private var settings: WatermarkSettings? = null
    private var pendingTask: Runnable? = null
    private val listener = ComponentListener(this)
    var player: Player? = null
        set(value) {
            // Assigning the same player again does nothing. Otherwise the listener moves to the
            // new player and the settings are reloaded, which clears them when the player is null
            // or not a MediaPlayer.
            if (field == value) {
                return
            }
            field?.removeListener(listener)
            field = value
            field?.addListener(listener)
            loadWatermarkSettings()
        }

    init {
        addView(textView)
    }

    // Failures while reading the settings from the player are ignored.
    private fun loadWatermarkSettings() {
        try {
            // Errors are swallowed here, including a text color that Color.parseColor rejects, and
            // in that case no show cycle is started.
            setWatermarkSettings((player as? MediaPlayer)?.getCurrentWatermarkSettings())
        } catch (e: Exception) { }
    }

    private fun setWatermarkSettings(watermarkSettings: WatermarkSettings?) {
        settings = watermarkSettings
        if (settings != null) {
            // textSize is a fraction of the view height: 0.05 on a view 720 px tall gives a 36 px
            // font. Before layout the height is 0, so onSizeChanged recomputes the size.
            val fontSize = settings!!.textSize * height
            textView.text = settings!!.text
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
            textView.setTextColor(Color.parseColor(settings!!.textColor))
            textView.setShadowLayer(2f, 2f, 2f, Color.BLACK)
            textView.alpha = settings!!.textOpacity.toFloat()
            textView.setLines(1)
            restartCycle()
        } else {
            // Cancelling the pending step ends the cycle, because each step schedules the next
            // one.
            removeCallbacks(pendingTask)
            textView.visibility = View.INVISIBLE
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateTextSize()
    }

    private fun updateTextSize() {
        if (settings != null) {
            val fontSize = settings!!.textSize * height
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
            // Positioning is posted so it runs after the current layout pass.
            post(::updatePosition)
        }
    }

    private fun restartCycle() {
        // Removing the old step first keeps a single cycle running when settings are applied
        // again.
        removeCallbacks(pendingTask)
        pendingTask = Runnable { showWatermark() }
        post(pendingTask)
    }

    private fun showWatermark() {
        updatePosition()
        // The settings may have been cleared after this step was posted; in that case the text
        // stays hidden and the chain stops.
        settings ?: return
        textView.visibility = View.VISIBLE
        pendingTask = Runnable { hideWatermark() }
        postDelayed(pendingTask, settings!!.duration.toMillis())
    }

    private fun hideWatermark() {
        settings ?: return
        textView.visibility = View.INVISIBLE
        pendingTask = Runnable { showWatermark() }
        postDelayed(pendingTask, settings!!.interval.toMillis())
    }

    private fun updatePosition() {
        settings ?: return
        textView.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            if (settings!!.position.isRandom) {
                val x = (settings!!.position.randomX * this@WatermarkView.width).toInt()
                val y = (settings!!.position.randomY * this@WatermarkView.height).toInt()
                // Margins are clamped so the text stays inside the right and bottom edges. For
                // example, x 900 in a 1000 px view with 200 px wide text becomes 800.
                setMargins(x.coerceAtMost(this@WatermarkView.width - textView.width), y.coerceAtMost(this@WatermarkView.height - textView.height), 0, 0)
            } else {
                gravity = settings!!.position.textGravity
            }
        }
    }

    private class ComponentListener(watermarkView: WatermarkView) : Player.Listener {
        private val viewRef = WeakReference(watermarkView)
        /**
         * Each first rendered frame reads the settings again and restarts the cycle.
         */
        override fun onRenderedFirstFrame() {
            viewRef.get()?.loadWatermarkSettings()
        }
    }
}
