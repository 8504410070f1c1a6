/*
 * Drives MediaPlayerView and its controls with simulated touches and clicks against a real
 * MediaPlayer holding a 20 s silent WAV, then checks where the player ends up. Before each test,
 * setUp builds the activity and view and leaves the player paused at 1 s. touch sends timed
 * MotionEvents with 50 ms of main-looper time after each one, and settle waits out the delayed
 * seek until the player is ready again. The tests cover the seek and play-pause buttons, the
 * playback-rate info, picture-in-picture, the lock screen, and tap and pan gestures.
 */
package com.peldavo.nplayer.sdk

import android.app.PictureInPictureParams
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.extensions.activity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerViewsTest {
    private lateinit var view: MediaPlayerView
    private lateinit var player: MediaPlayer

    /**
     * Advances the Robolectric main-looper clock by ms, running whatever becomes due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Past the 500 ms after which a tapped seek lands, until the player is ready there. */
    private fun settle() {
        idle(600)
        // The player's threads finish the seek on their own schedule, so readiness is polled
        // rather than assumed.
        idleUntil { player.playbackState == Player.STATE_READY }
    }

    /**
     * A 20 s silent 8 kHz mono PCM WAV in the player of a MediaPlayerView, paused at 1 s (a seek
     * gives the player the position its seek buttons start from).
     */
    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // 8000 samples a second times 2 bytes times 20 s gives 320000 bytes of silence after the
        // 44-byte header.
        val data = 8000 * 2 * 20
        val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16)
            // PCM format 1, one channel, 8000 Hz, 16000 bytes a second, 2-byte blocks and 16 bits
            // per sample.
            putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
        val file = File(activity.cacheDir, "silence.wav").apply { writeBytes(wav) }
        view = MediaPlayerView(activity)
        activity.setContentView(view)
        player = MediaPlayer(activity)
        view.player = player
        // With autoplay off, the player stays paused after loading, so its position moves only
        // through seeks.
        player.autoplay = false
        player.load(Uri.fromFile(file))
        idleUntil { player.playbackState == Player.STATE_READY }
        // Every test starts from 1000 ms, and the seek buttons count from this position.
        player.seekTo(1000L)
        settle()
    }

    private fun touch(target: View, vararg steps: Pair<Int, Float>) {
        // All events of one gesture share this down time, as MotionEvent expects for a single
        // gesture.
        val down = SystemClock.uptimeMillis()
        // Touches land a quarter of the way down the view.
        val y = view.height / 4f
        steps.forEachIndexed { i, (action, x) ->
            target.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50L, action, x, y, 0))
            idle(50)
        }
    }

    /**
     * Two down-up pairs at three quarters of the width, 50 ms apart, which the lock test relies on
     * to jump 10 s forward.
     */
    private fun doubleTap() = touch(view, MotionEvent.ACTION_DOWN to view.width * 0.75f,
        MotionEvent.ACTION_UP to view.width * 0.75f, MotionEvent.ACTION_DOWN to view.width * 0.75f,
        MotionEvent.ACTION_UP to view.width * 0.75f)

    @Test
    fun seekAndPlayPauseButtonsActOnThePlayer() {
        val controls = view.controlView as MediaPlayerClassicControlView
        // A 5 s forward step from 1000 ms is expected to land at 6000 ms.
        player.seekForwardIncrement = Duration.ofSeconds(5)
        touch(controls.fastForwardButton, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_UP to 0f)
        settle()
        assertEquals(6000L, player.currentPosition)
        player.seekBackIncrement = Duration.ofSeconds(2)
        // A 2 s back step from 6000 ms is expected to land at 4000 ms.
        touch(controls.rewindButton, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_UP to 0f)
        settle()
        assertEquals(4000L, player.currentPosition)

        // Each click flips playWhenReady, so two clicks bring it back to false.
        controls.playPauseButton.performClick()
        assertTrue(player.playWhenReady)
        controls.playPauseButton.performClick()
        assertFalse(player.playWhenReady)
    }

    @Test
    fun infoViewShowsThePlaybackRate() {
        val rate = view.findViewById<TextView>(R.id.playbackrate_info)!!
        player.playbackRate = 1.5f
        assertEquals("1.5x", rate.text.toString())
        assertEquals(View.VISIBLE, (rate.parent as View).visibility)
        // After 1100 ms the rate info's parent is expected to be hidden again.
        idle(1100)
        assertEquals(View.INVISIBLE, (rate.parent as View).visibility)
    }

    @Test
    fun pictureInPictureShowsTheTimeBarInsteadOfTheControls() {
        // Entering picture-in-picture and laying out again makes the view add a time-bar container
        // and hide the control container.
        view.context.activity()!!.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        view.requestLayout()
        idle(100)
        val container = view.children.filterIsInstance<MediaPlayerPictureInPictureTimeBarContainer>().single()
        assertEquals(View.INVISIBLE, view.controlContainerView.visibility)
        val info = AccessibilityNodeInfo()
        container.timeBar.onInitializeAccessibilityNodeInfo(info)
        // "00:01" is the 1 s position set in setUp.
        assertEquals("00:01", info.contentDescription)
    }

    @Test
    fun lockReplacesTheControlsAndIgnoresDoubleTapsUntilUnlocked() {
        val controls = view.controlView as MediaPlayerClassicControlView
        // Locking swaps in MediaPlayerLockScreenView as controlView and detaches the classic
        // controls from their parent.
        controls.lockButton.performClick()
        val lock = view.controlView as MediaPlayerLockScreenView
        assertNull(controls.parent)
        doubleTap()
        settle()
        // The position stays at 1000 ms because double taps are ignored while the view is locked.
        assertEquals(1000L, player.currentPosition)

        lock.unlockButton.performClick()
        assertTrue(view.controlView is MediaPlayerClassicControlView)
        doubleTap()
        settle()
        // After unlocking, the same double tap moves the position from 1000 ms to 11000 ms.
        assertEquals(11000L, player.currentPosition)
    }

    @Test
    fun tapTogglesTheControlsAndHorizontalPanSeeks() {
        val shown = view.isControllerFullyVisible
        touch(view, MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_UP to 10f)
        // The 500 ms lets the tap's visibility change take effect before it is compared.
        idle(500)
        assertNotEquals(shown, view.isControllerFullyVisible)

        view.hideController()
        val x = view.width / 4f
        touch(view, MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to x + 60,
            MotionEvent.ACTION_MOVE to x + 150, MotionEvent.ACTION_UP to x + 150)
        settle()
        // A pan seeks by its share of the width times the 20 s duration. On a 1000 px wide view,
        // 150 px gives 1000 + 3000 = 4000 ms. Only the final offset counts; the 60 px move in
        // between does not.
        assertEquals(1000 + (150f / view.width * 20000).toLong(), player.currentPosition)
    }
}
