/*
 * Shows short-lived on-screen feedback for player gestures: seek offset and target time, playback
 * rate, volume, brightness and zoom scale. Each override fills in the text of one panel in the
 * inflated layout. It then calls showOnly, so that panel is the only visible child. For rate,
 * volume, brightness and zoom it also posts a task that hides the panel one second later. Seek
 * feedback instead stays up until onEndSeekGesture. Its offset is measured from the position
 * recorded in onBeginSeekGesture, so begin must run before any continue call.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import java.time.Duration
import java.util.Formatter
import java.util.Locale
import kotlin.math.abs

class MediaPlayerClassicInfoView(context: Context): MediaPlayerInfoView(context) {
    private val infoRoot: FrameLayout
    private val playbackRateContainer: View
    private val playbackRateText: TextView
    private val navigationContainer: View
    private val navigationIcon: ImageView
    private val navigationDistance: TextView
    private val navigationPosition: TextView
    private val volumeContainer: View
    private val volumeText: TextView
    private val brightnessContainer: View
    private val brightnessText: TextView
    private val scaleContainer: View
    private val scaleText: TextView

    /**
     * Player position captured when a seek gesture starts; onContinueSeekGesture subtracts it to
     * get the signed jump shown to the user.
     */
    private var seekStartPosition: Duration = Duration.ZERO
    /**
     * Buffer and formatter shared by every getStringForTime call; each result is taken as a String
     * before the next call reuses them.
     */
    private val timeBuilder = StringBuilder()
    private val timeFormatter = Formatter(timeBuilder, Locale.getDefault())

    init {
        // Attaches the layout to this view; each lookup below throws IllegalArgumentException if
        // its id is absent from that layout.
        LayoutInflater.from(context).inflate(R.layout.media_player_info_view, this, true)

        infoRoot = requireNotNull(findViewById<FrameLayout>(R.id.media_player_info_view))
        playbackRateContainer = requireNotNull(findViewById<View>(R.id.playbackrate_info_container))
        playbackRateText = requireNotNull(findViewById<TextView>(R.id.playbackrate_info))
        navigationContainer = requireNotNull(findViewById<View>(R.id.navigation_info_container))
        navigationIcon = requireNotNull(findViewById<ImageView>(R.id.navigation_info_icon))
        navigationDistance = requireNotNull(findViewById<TextView>(R.id.navigation_info_distance))
        navigationPosition = requireNotNull(findViewById<TextView>(R.id.navigation_info_position))
        volumeContainer = requireNotNull(findViewById<View>(R.id.volume_info_container))
        volumeText = requireNotNull(findViewById<TextView>(R.id.center_volume_info))
        brightnessContainer = requireNotNull(findViewById<View>(R.id.brightness_info_container))
        brightnessText = requireNotNull(findViewById<TextView>(R.id.brightness_info))
        scaleContainer = requireNotNull(findViewById<View>(R.id.scale_info_container))
        scaleText = requireNotNull(findViewById<TextView>(R.id.scale_info))
    }

    override fun onBeginSeekGesture() {
        // The cast throws ClassCastException if mediaPlayer is not a Player, so this must only run
        // once a Player is attached.
        seekStartPosition = Duration.ofMillis((mediaPlayer as Player).currentPosition)
    }

    override fun onContinueSeekGesture(position: Duration) {
        showOnly(navigationContainer)
        // Example: a gesture started at 60 s and now at 45 s gives a distance of -15000 ms, so the
        // left arrow is shown with 0:15 and (0:45).
        showNavigationInfo(position.minus(seekStartPosition).toMillis(), position.toMillis())
    }

    override fun onEndSeekGesture() {
        // Only this panel is hidden here, because showOnly already hid every sibling when the seek
        // began.
        navigationContainer.visibility = View.INVISIBLE
    }

    override fun onBrightnessChange(brightness: Float) {
        showBrightnessInfo(brightness)
    }

    override fun onRateChange(playbackRate: Float) {
        // Cancelling the pending hide means repeated changes keep the panel up for a full second
        // after the last one.
        removeCallbacks(hidePlaybackRateInfoTask)
        playbackRateText.text = String.format(Locale.getDefault(), "%.1fx", playbackRate)
        showOnly(playbackRateContainer)
        postDelayed(hidePlaybackRateInfoTask, 1000)
    }

    override fun onVolumeChange(volume: Float) {
        showVolumeInfo(volume)
    }

    override fun onVideoZoomChange(scale: Float) {
        removeCallbacks(hideScaleInfoTask)
        // A scale of 1.25 becomes 125, shown as "125%"; %% emits a literal percent sign.
        scaleText.text = String.format(Locale.getDefault(), "%.0f%%", scale * 100)
        showOnly(scaleContainer)
        postDelayed(hideScaleInfoTask, 1000)
    }

    private fun showNavigationInfo(distance: Long, position: Long) {
        // A zero distance counts as forward and shows the right arrow.
        val icon = if (distance < 0) {
            R.drawable.ic_double_arrow_left
        } else {
            R.drawable.ic_double_arrow_right
        }
        navigationIcon.setImageResource(icon)

        // The magnitude is shown without a sign because the icon already carries the direction.
        navigationDistance.text = Util.getStringForTime(timeBuilder, timeFormatter, abs(distance))
        navigationPosition.text = "(${Util.getStringForTime(timeBuilder, timeFormatter, position)})"
    }

    private val hideVolumeInfoTask = Runnable {
        volumeContainer.visibility = View.INVISIBLE
    }

    private val hideBrightnessInfoTask = Runnable {
        brightnessContainer.visibility = View.INVISIBLE
    }

    private val hidePlaybackRateInfoTask = Runnable {
        playbackRateContainer.visibility = View.INVISIBLE
    }

    private val hideScaleInfoTask = Runnable {
        scaleContainer.visibility = View.INVISIBLE
    }

    private fun showVolumeInfo(volume: Float) {
        removeCallbacks(hideVolumeInfoTask)
        // toInt truncates, so a volume of 0.456 shows "45%".
        volumeText.text = "${(volume * 100).toInt()}%"
        showOnly(volumeContainer)
        postDelayed(hideVolumeInfoTask, 1000)
    }

    private fun showBrightnessInfo(brightness: Float) {
        removeCallbacks(hideBrightnessInfoTask)
        brightnessText.text = "${(brightness * 100).toInt()}%"
        showOnly(brightnessContainer)
        postDelayed(hideBrightnessInfoTask, 1000)
    }

    /**
     * Hides every other child of infoRoot so indicators never overlap; any hide task still pending
     * for those children only sets INVISIBLE again.
     */
    private fun showOnly(view: View) {
        infoRoot.children.forEach {
            if (it != view) {
                it.visibility = View.INVISIBLE
            }
        }
        view.visibility = View.VISIBLE
    }
}
