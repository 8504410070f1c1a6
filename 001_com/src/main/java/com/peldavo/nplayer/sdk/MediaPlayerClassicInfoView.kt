/*
 * Shows transient feedback panels from an inflated layout, with showOnly keeping a single panel of
 * infoLayout visible at a time. A seek gesture shows the navigation panel from begin to end,
 * comparing each reported position with the position captured at the start. Brightness, rate,
 * volume and zoom changes each show their panel and post a runnable that hides it one second
 * later. Any pending hide is cancelled first, so a burst of changes keeps the panel up.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.media3.common.util.Util
import java.time.Duration
import java.util.Formatter
import java.util.Locale
import kotlin.math.abs

class MediaPlayerClassicInfoView @JvmOverloads constructor(
    context: Context,
) : MediaPlayerInfoView(context) {
    private val infoLayout: FrameLayout
    private val playbackRateContainer: View
    private val playbackRateText: TextView
    private val navigationContainer: View
    private val navigationIcon: ImageView
    private val navigationDistanceText: TextView
    private val navigationPositionText: TextView
    private val volumeContainer: View
    private val volumeText: TextView
    private val brightnessContainer: View
    private val brightnessText: TextView
    private val scaleContainer: View
    private val scaleText: TextView

    /**
     * Captured by onBeginSeekGesture; onContinueSeekGesture measures direction and distance from
     * it.
     */
    private var seekStartPosition = Duration.ZERO
    /**
     * Shared by every time-formatting call in this view.
     */
    private val timeBuilder = StringBuilder()
    private val timeFormatter = Formatter(timeBuilder, Locale.getDefault())

    private val hideVolumeRunnable = Runnable {
        volumeContainer.visibility = View.INVISIBLE
    }
    private val hideBrightnessRunnable = Runnable {
        brightnessContainer.visibility = View.INVISIBLE
    }
    private val hidePlaybackRateRunnable = Runnable {
        playbackRateContainer.visibility = View.INVISIBLE
    }
    private val hideScaleRunnable = Runnable {
        scaleContainer.visibility = View.INVISIBLE
    }

    override fun onBeginSeekGesture() {
        seekStartPosition = Duration.ofMillis(mediaPlayer.currentPosition)
    }

    override fun onContinueSeekGesture(position: Duration) {
        showOnly(navigationContainer)

        val seekDistanceAbsolute = position.toMillis()
        // Starting at 60000 ms and reaching 45000 ms gives -15000. That shows the left arrow, a
        // distance of 15000 ms, and 45000 ms in parentheses.
        val seekDistanceRelative = (position - seekStartPosition).toMillis()

        navigationIcon.setImageResource(if (seekDistanceRelative < 0) R.drawable.ic_double_arrow_left else R.drawable.ic_double_arrow_right)

        navigationDistanceText.text = Util.getStringForTime(
            timeBuilder,
            timeFormatter,
            abs(seekDistanceRelative))

        navigationPositionText.text = "(" +
                Util.getStringForTime(timeBuilder, timeFormatter, seekDistanceAbsolute) +
                ")"
    }

    override fun onEndSeekGesture() {
        // Only hides the panel; no hide runnable is involved for seeking.
        navigationContainer.visibility = INVISIBLE
    }

    override fun onBrightnessChange(brightness: Float) {
        // Cancelling the pending hide first restarts the one-second timer on each change.
        removeCallbacks(hideBrightnessRunnable)

        // Truncates, so 0.456 shows as 45%.
        brightnessText.text = "${(brightness * 100).toInt()}%"
        showOnly(brightnessContainer)

        postDelayed(hideBrightnessRunnable, 1000)
    }

    override fun onRateChange(playbackRate: Float) {
        removeCallbacks(hidePlaybackRateRunnable)

        // A rate of 1.5 shows as 1.5x; the default locale decides the decimal separator.
        playbackRateText.text = String.format("%.1fx", playbackRate)
        showOnly(playbackRateContainer)

        postDelayed(hidePlaybackRateRunnable, 1000)
    }

    override fun onVolumeChange(volume: Float) {
        removeCallbacks(hideVolumeRunnable)

        volumeText.text = "${(volume * 100).toInt()}%"
        showOnly(volumeContainer)

        postDelayed(hideVolumeRunnable, 1000)
    }

    override fun onVideoZoomChange(scale: Float) {
        removeCallbacks(hideScaleRunnable)

        // A zoom of 2.5 shows as 250%.
        scaleText.text = String.format("%.0f%%", scale * 100)
        showOnly(scaleContainer)

        postDelayed(hideScaleRunnable, 1000)
    }

    init {
        // Inflated into this view; each lookup below must succeed, or requireNotNull makes
        // construction fail.
        LayoutInflater.from(context).inflate(R.layout.media_player_info_view, this, true)
        infoLayout = requireNotNull(findViewById<FrameLayout>(R.id.media_player_info_view))
        playbackRateContainer = requireNotNull(findViewById<View>(R.id.playbackrate_info_container))
        playbackRateText = requireNotNull(findViewById<TextView>(R.id.playbackrate_info))
        navigationContainer = requireNotNull(findViewById<View>(R.id.navigation_info_container))
        navigationIcon = requireNotNull(findViewById<ImageView>(R.id.navigation_info_icon))
        navigationDistanceText = requireNotNull(findViewById<TextView>(R.id.navigation_info_distance))
        navigationPositionText = requireNotNull(findViewById<TextView>(R.id.navigation_info_position))
        volumeContainer = requireNotNull(findViewById<View>(R.id.volume_info_container))
        volumeText = requireNotNull(findViewById<TextView>(R.id.center_volume_info))
        brightnessContainer = requireNotNull(findViewById<View>(R.id.brightness_info_container))
        brightnessText = requireNotNull(findViewById<TextView>(R.id.brightness_info))
        scaleContainer = requireNotNull(findViewById<View>(R.id.scale_info_container))
        scaleText = requireNotNull(findViewById<TextView>(R.id.scale_info))
    }

    private fun showOnly(v: View) {
        // Hides only the direct children of infoLayout other than v; pending hide runnables for
        // those panels still run later.
        infoLayout.children.forEach {
            if (it != v) {
                it.visibility = INVISIBLE
            }
        }

        v.visibility = VISIBLE
    }
}
