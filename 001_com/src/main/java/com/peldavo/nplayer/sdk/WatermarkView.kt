/*
 * Overlays a one-line text watermark on the player and alternates it between shown and hidden.
 * Assigning a player moves the listener to it and applies its current settings. Applying settings
 * restarts the cycle of posted show and hide runnables, and pendingRunnable tracks whichever one
 * is still due. Text size and position scale with the view and are redone on resize.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.Player
import java.lang.ref.WeakReference

internal class WatermarkView(context: Context) : FrameLayout(context) {
  var player: MediaPlayer? = null
    set(value) {
      // Only a changed player is rewired, so assigning the same one again does not register its
      // listener twice.
      if (field != value) {
        field?.removeListener(componentListener)
        field = value
        value?.addListener(componentListener)
        // Any exception from reading or applying the player's settings is ignored here.
        try {
          setWatermarkSettings(value?.currentWatermarkSettings)
        } catch (e: Exception) {
        }
      }
    }

  private var settings: WatermarkSettings? = null
  private val textView: TextView = TextView(context).apply {
    setVisibility(View.INVISIBLE)
    setLayoutParams(
      LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
    )
  }
  private val componentListener = ComponentListener(this)
  private var pendingRunnable: Runnable? = null

  init {
    addView(textView)
  }

  private fun setWatermarkSettings(watermarkSettings: WatermarkSettings?) {
    settings = watermarkSettings
    if (watermarkSettings != null) {
      // textSize is a fraction of the view height. For example, 0.05 at height 1080 gives 54 px
      // text.
      val fontSize = watermarkSettings.textSize * height
      textView.apply {
        setText(watermarkSettings.text)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
        setTextColor(Color.parseColor(watermarkSettings.textColor))
        setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK)
        alpha = watermarkSettings.textOpacity.toFloat()
        setLines(1)
      }
      restartCycle()
    } else {
      // Cancels whichever show or hide is pending, which stops the cycle.
      removeCallbacks(pendingRunnable)
      textView.setVisibility(View.INVISIBLE)
    }
  }

  private fun loadWatermarkSettings() {
    try {
      setWatermarkSettings(player?.currentWatermarkSettings)
    } catch (e: Exception) {
    }
  }

  public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    updateTextSize()
  }

  fun updateTextSize() {
    settings?.let {
      val fontSize = it.textSize * height
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
      // Posted so the position is computed from the text view's size after relayout with the new
      // font.
      post(::updatePosition)
    }
  }

  fun restartCycle() {
    removeCallbacks(pendingRunnable)
    // The posted show is tracked too, so a second restart before it runs cancels it.
    val runnable = Runnable(::showWatermark)
    pendingRunnable = runnable
    post(runnable)
  }

  fun showWatermark() {
    updatePosition()
    settings?.let {
      textView.setVisibility(VISIBLE)
      val runnable = Runnable(::hideWatermark)
      // Each step replaces pendingRunnable, so restartCycle and null settings cancel the latest
      // scheduled step.
      pendingRunnable = runnable
      postDelayed(runnable, it.duration.toMillis())
    }
  }

  fun hideWatermark() {
    settings?.let {
      textView.setVisibility(INVISIBLE)
      val runnable = Runnable(::showWatermark)
      pendingRunnable = runnable
      postDelayed(runnable, it.interval.toMillis())
    }
  }

  fun updatePosition() {
    settings?.let {
      val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      if (it.position.isRandom) {
        // Set a random position
        val maxLeft = (it.position.randomX * width).toInt()
        val maxTop = (it.position.randomY * height).toInt()
        val randomLeft = maxLeft.coerceAtMost(width - textView.width)
        val randomTop = maxTop.coerceAtMost(height - textView.height)
        layoutParams.setMargins(randomLeft, randomTop, 0, 0)
      } else {
        // Set a fixed position based on the gravity
        layoutParams.gravity = it.position.textGravity
      }
      textView.layoutParams = layoutParams
    }
  }

  class ComponentListener(watermarkView: WatermarkView) : Player.Listener {
    /**
     * Held weakly so that the listener registered on the player does not keep a discarded view
     * alive.
     */
    private val watermarkView = WeakReference<WatermarkView>(watermarkView)

    /**
     * Reapplies the player's current settings whenever a first frame is rendered, which restarts
     * the cycle.
     */
    override fun onRenderedFirstFrame() {
      watermarkView.get()?.loadWatermarkSettings()
    }
  }
}
