/*
 * Picture-in-picture progress strip. It inflates a layout holding a TimeBar and forwards
 * MediaPlayerControlUiState callbacks to it: duration, current and buffered time, buffer stats,
 * repeat range, jump marks and playing state. The player, which may be null, is given to the ui
 * state once, at construction, after the listener is registered. The state's attach and detach
 * hooks follow the view's window lifecycle.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.annotation.OptIn
import androidx.compose.ui.graphics.Color
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import kotlin.time.Duration

@OptIn(UnstableApi::class)
class MediaPlayerPictureInPictureTimeBarContainer(context: Context, player: Player?):
    LinearLayout(context) {

    inner class PictureInPictureTimeBarListener: MediaPlayerControlUiState.Listener {
        override fun onDurationChange(duration: Duration) {
            // An infinite duration is passed to the bar as null, so the bar is given no finite
            // length.
            progressBar.duration = if (duration.isFinite()) duration else null
        }

        override fun onRepeatRangeChanged(repeatRange: RepeatRange?) {
            progressBar.repeatRange = repeatRange
        }

        override fun onTimeChange(time: Duration) {
            progressBar.currentTime = time
        }

        override fun onBufferedTimeChange(bufferedPosition: Duration?) {
            progressBar.bufferedTime = bufferedPosition
        }

        override fun onBufferStatsChanged(stats: BufferStats) {
            progressBar.bufferStats = stats
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // The bar accepts input only while playback is stopped. It starts disabled in init
            // until this callback fires.
            progressBar.isEnabled = !isPlaying
        }

        override fun onJumpMarkListChanged(jumpMarkList: List<JumpMark>) {
            progressBar.jumpMarks = jumpMarkList
        }
    }

    private val uiState = MediaPlayerControlUiState(context)

    private val progressBar: TimeBar

    init {
        val listener = PictureInPictureTimeBarListener()

        LayoutInflater.from(context).inflate(
            R.layout.media_player_picture_in_picture_time_bar_container,
            this,
            true
        )

        progressBar = requireNotNull(findViewById(R.id.controls_progress))
        // Draws the bar in opaque white.
        progressBar.setColor(Color(0xFFFFFFFF))
        progressBar.isEnabled = false

        // The listener is added before the player is assigned, so it is already registered when
        // the state gets a player.
        uiState.addListener(listener)
        uiState.player = player
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        uiState.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        uiState.onDetachedFromWindow()
    }
}
