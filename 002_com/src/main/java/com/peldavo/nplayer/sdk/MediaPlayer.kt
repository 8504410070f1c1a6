/*
 * Declares the SDK's player contract as an extension of the media3 Player. It adds media-element
 * style state (current time, paused, ended, buffered ranges, playback rates, muting) and
 * operations for loading, seeking, scrubbing, track selection, picture-in-picture and bookmarks.
 * Every loading overload ends up in the list form. Observers can register through the SDK's own
 * event types or through the combined Listener.
 */
package com.peldavo.nplayer.sdk

import android.app.Activity
import android.app.RemoteAction
import android.graphics.Rect
import android.net.Uri
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.utils.TimeRanges
import java.time.Duration

interface MediaPlayer : Player {
    var preservesPitch: Boolean
    var autoplay: Boolean
    var defaultMuted: Boolean
    var muted: Boolean
    var currentTime: Duration
    var defaultPlaybackRate: Float
    var playbackRate: Float
    var loop: Boolean
    var allowsCellularAccess: Boolean
    var deviceVolume: Float
    var repeatRange: RepeatRange?
    var resizeMode: Int
    var seekForwardIncrement: Duration
    var seekBackIncrement: Duration
    val buffered: TimeRanges
    val duration: Duration
    val mediaItems: List<MediaItem>
    val paused: Boolean
    val ended: Boolean
    val seeking: Boolean
    val currentSrc: Uri?
    val error: PlaybackException?
    var allowsPictureInPicturePlayback: Boolean
    val isSeekable: Boolean
    val isScrubbing: Boolean

    /**
     * Each convenience overload wraps its argument one step further: a string is parsed to a Uri,
     * a Uri becomes a MediaItem, and a single item becomes a one-element list, so an
     * implementation only has to supply load(List).
     */
    fun load(uri: String) = load(Uri.parse(uri))
    fun load(uri: Uri) = load(MediaItem.fromUri(uri))
    fun load(mediaItem: MediaItem) = load(listOf(mediaItem))
    fun load(mediaItems: List<MediaItem>)
    fun fastSeek(to: Duration)
    fun seekBack(increment: Duration)
    fun seekForward(increment: Duration)
    fun seekTo(position: Duration, force: Boolean = false)
    fun addEventHandler(handler: EventHandler): EventHandler
    fun removeEventHandler(handler: EventHandler)
    fun addEventListener(listener: EventListener)
    fun removeEventListener(listener: EventListener)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun seekTo(direction: SeekDirection)
    fun beginSeekTo(direction: SeekDirection)
    fun endSeekTo(direction: SeekDirection)
    /**
     * Scrubbing is declared as a start, update, stop sequence, each step carrying a position;
     * isScrubbing exposes the matching read-only state.
     */
    fun startScrubbing(position: Duration)
    fun updateScrubbing(position: Duration)
    fun stopScrubbing(position: Duration)
    fun suspendPlayback()
    fun resumePlayback()
    fun getScreenBrightness(): Float
    fun setScreenBrightness(value: Float)
    fun getCurrentWatermarkSettings(): WatermarkSettings?
    fun isCaptureAllowed(): Boolean
    fun setCaptureAllowed(value: Boolean)
    fun enterPictureInPicture(activity: Activity, rect: Rect?)
    fun enterPictureInPicture(activity: Activity, view: View?)
    fun pictureInPictureActions(activity: Activity): List<RemoteAction>
    fun loadBookmark(completion: (Result<Bookmark?>) -> Unit)
    fun getVideoTracks(): List<Track>
    fun getAudioTracks(): List<Track>
    fun getSubtitleTracks(): List<Track>
    fun selectTrack(track: Track)
    fun deselectTrack(track: Track)

    /** Both the player's own callbacks and the SDK's events, through one registration. */
    interface Listener : Player.Listener, EventListener

    enum class SeekDirection { Back, Forward }

    /**
     * Plain value pair with no check that start comes before end; the with helpers return modified
     * copies, so RepeatRange(10s, 20s).withEnd(30s) yields (10s, 30s) and leaves the original
     * (10s, 20s) unchanged.
     */
    data class RepeatRange(
            val start: Duration,
            val end: Duration
    ) {
        fun withStart(start: Duration) = copy(start = start)
        fun withEnd(end: Duration) = copy(end = end)
    }

    companion object {
        const val ACTION_PLAYBACK_FINISHED = "com.peldavo.nplayer.sdk.ACTION_PLAYBACK_FINISHED"
    }
}
