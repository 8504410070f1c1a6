/*
 * Extends a Media3 Player with track listing and selection, picture-in-picture entry, and lookups
 * in DrmAgent.shared keyed by the current media item's uri. The track lists read currentTracks and
 * wrap each index of a matching group as a Track subclass. selectTrack and deselectTrack rebuild
 * trackSelectionParameters from those wrappers. Picture-in-picture entry first checks
 * allowsPictureInPicturePlayback, then builds params whose actions are broadcast intents named
 * after PictureInPictureAction values.
 */
package com.peldavo.nplayer.sdk.extensions

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import android.view.View
import androidx.annotation.OptIn
import androidx.annotation.RequiresApi
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.Bookmark
import com.peldavo.nplayer.sdk.DrmAgent
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.WatermarkSettings

/**
 * Passing true lets a video group count as supported even if its formats exceed device
 * capabilities; the audio and subtitle lists below do not pass it. Every index of a kept group is
 * mapped, so a group of 3 tracks gives 3 VideoTracks.
 */
@OptIn(UnstableApi::class)
val Player.videoTracks: List<Track>
    get() =
        this.currentTracks.groups.filter() { group -> group.isSupported(true) }
            .filter { group -> group.type == C.TRACK_TYPE_VIDEO }.flatMap { group ->
                (0 until group.length).map { index -> VideoTrack(group, index) }
            }

val Player.hasVideo: Boolean
    get() = this.videoTracks.isNotEmpty()

/**
 * Both dimensions must be nonzero because enterPictureInPicture turns them into the aspect ratio.
 */
val Player.allowsPictureInPicturePlayback: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && hasVideo
            && videoSize.width != 0 && videoSize.height != 0

val Player.audioTracks: List<Track>
    get() =
        this.currentTracks.groups.filter() { group -> group.isSupported }
            .filter { group -> group.type == C.TRACK_TYPE_AUDIO }.flatMap { group ->
                (0 until group.length).map { index -> AudioTrack(group, index) }
            }

val Player.hasAudio: Boolean
    get() = this.audioTracks.isNotEmpty()

val Player.subtitleTracks: List<Track>
    get() =
        this.currentTracks.groups.filter() { group -> group.isSupported }
            .filter { group -> group.type == C.TRACK_TYPE_TEXT }.flatMap { group ->
                (0 until group.length).map { index -> SubtitleTrack(group, index) }
            }

val Player.hasSubtitle: Boolean
    get() = this.subtitleTracks.isNotEmpty()

@OptIn(UnstableApi::class)
fun Player.selectTrack(track: Track) {
    // Starting from the current parameters keeps settings other than overrides.
    val parametersBuilder =
        trackSelectionParameters.buildUpon()

    // Unless the chosen track is a WebVTT, SubRip or SMIL subtitle, clear the overrides of
    // every overridden group that holds a format other than these.
    if (track.format.sampleMimeType !in listOf(
            MimeTypes.TEXT_VTT,
            MimeTypes.APPLICATION_SUBRIP,
            "application/smil+xml"
        )
    ) {
        trackSelectionParameters.overrides.keys.forEach { group ->
            val formats = (0 until group.length).map {
                group.getFormat(it)
            }

            for (format in formats) {
                if (format.sampleMimeType !in listOf(
                        MimeTypes.TEXT_VTT,
                        MimeTypes.APPLICATION_SUBRIP,
                        "application/smil+xml"
                    )
                ) {
                    // clearOverride changes parametersBuilder itself, so the clear shows up in the
                    // parameters built below.
                    parametersBuilder.clearOverride(group).build()
                }
            }
        }
    }

    // addOverride replaces any override already held for the same group. Selecting an audio track
    // therefore drops earlier audio and video overrides, while selecting a subtitle keeps them.
    trackSelectionParameters = parametersBuilder.addOverride(
        TrackSelectionOverride(
            track.tracksGroup.mediaTrackGroup,
            track.index
        )
    ).build()
}

/**
 * Only subtitle tracks are affected; calls with audio or video tracks do nothing. Clearing the
 * group's override leaves the choice to the track selector's default.
 */
fun Player.deselectTrack(track: Track) {
    if (track is SubtitleTrack) {
        trackSelectionParameters = trackSelectionParameters
            .buildUpon()
            .clearOverride(track.tracksGroup.mediaTrackGroup)
            .build()
    }
}

fun Player.enterPictureInPicture(activity: Activity, sourceRectHint: Rect? = null) {

    // Returns without effect below API 26, without video, or while the video size is still zero.
    if (!allowsPictureInPicturePlayback) {
        return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // For example, a 1920x1080 video gives Rational(1920, 1080).
        val pictureInPictureParamsBuilder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(videoSize.width, videoSize.height))

        sourceRectHint?.let { pictureInPictureParamsBuilder.setSourceRectHint(it) }
        // Actions reflect isPlaying at this moment, so the play/pause button does not change by
        // itself afterwards.
        pictureInPictureParamsBuilder.setActions(pictureInPictureActions(activity))
        activity.enterPictureInPictureMode(pictureInPictureParamsBuilder.build())
    }
}

/**
 * Always three actions, in order: rewind, then pause if playing or play otherwise, then fast
 * forward.
 */
@RequiresApi(Build.VERSION_CODES.O)
fun Player.pictureInPictureActions(activity: Activity): List<RemoteAction> {
    return listOf(
        createRemoteAction(activity, R.drawable.ic_go_backward_10, R.string.rewind, PictureInPictureAction.SEEK_BACK),
        if (isPlaying) {
            createRemoteAction(activity, R.drawable.pause, R.string.pause, PictureInPictureAction.PAUSE)
        } else {
            createRemoteAction(activity, R.drawable.play, R.string.play, PictureInPictureAction.PLAY)
        },
        createRemoteAction(
            activity, R.drawable.ic_go_forward_10, R.string.fast_forward, PictureInPictureAction.SEEK_FORWARD
        )
    )
}

fun Player.enterPictureInPicture(activity: Activity, sourceView: View? = null) {
    var rect: Rect? = null
    sourceView?.let { sourceView ->
        val r = Rect()
        // The view's visible area in global coordinates becomes the source rect hint.
        sourceView.getGlobalVisibleRect(r)
        rect = r
    }
    enterPictureInPicture(activity, rect)
}

// Watermark settings from session
val Player.currentWatermarkSettings: WatermarkSettings?
    get() {
        val uri = this.currentMediaItem?.uri ?: return null
        // Null when there is no current item or no session settings for its uri.
        return DrmAgent.shared.getSessionSettings(uri)?.watermark
    }

// Capture allowed from session
val Player.isCaptureAllowed: Boolean
    get() {
        // Capture defaults to allowed when there is no item or settings, or when the lookup
        // throws.
        return try {
            val uri = this.currentMediaItem?.uri ?: return true
            return DrmAgent.shared.getSessionSettings(uri)?.captureAllowed ?: true
        } catch (e: Exception) {
            true
        }
    }

// Bookmark loading
fun Player.loadBookmark(completion: (Result<Bookmark>) -> Unit) {
    // With no current item, completion receives a failure.
    val uri = this.currentMediaItem?.uri ?: return completion(Result.failure(IllegalStateException("No current media item")))
    // Whether and when completion runs is up to DrmAgent.
    DrmAgent.shared.loadBookmark(uri, completion)
}

// Check if seeking is allowed
val Player.isSeekable: Boolean
    get() = isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) && (currentMediaItem?.seekable ?: false)

// Builds a picture-in-picture action that broadcasts the action's name.
fun createRemoteAction(
    activity: Activity,
    iconResId: Int,
    titleResId: Int,
    action: PictureInPictureAction
): RemoteAction {
    // The title string serves as both title and content description. The ordinal is the request
    // code, so each action gets its own PendingIntent. The intent names only the action, so a
    // receiver must register for that action string.
    return RemoteAction(
        Icon.createWithResource(activity, iconResId),
        activity.resources.getString(titleResId),
        activity.resources.getString(titleResId),
        PendingIntent.getBroadcast(
            activity,
            action.ordinal,
            Intent(action.name),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    )
}
