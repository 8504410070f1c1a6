package com.peldavo.nplayer.sdk.extensions

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.util.Base64

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.MoreExecutors
import com.peldavo.nplayer.sdk.DownloadManager
import com.peldavo.nplayer.sdk.DrmAgent
import com.peldavo.nplayer.sdk.MediaPlaybackService
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.MediaPlayerActivity
import com.peldavo.nplayer.sdk.MediaPlayerActivityConfiguration
import com.peldavo.nplayer.sdk.MediaPlayerBaseFragment
import com.peldavo.nplayer.sdk.PlaybackInfoRepository

import java.util.UUID

/**
 * Reads the app id that startMediaPlayerService stores under "AppId". Before that call has run, it
 * returns a fixed fallback instead of null.
 */
val Context.appId: String
    get() =
        this.applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE)
            .run {
                val defaultAppId = UUID(0, 0).toString()
                // getString is typed as nullable, so the elvis repeats the fallback to keep the
                // property non-null.
                getString("AppId", defaultAppId) ?: defaultAppId
            }

/**
 * Holds "dev" or "prod", as normalised by startMediaPlayerService. It is "prod" when nothing is
 * stored.
 */
val Context.env: String
    get() =
        this.applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE)
            .run {
                getString("Env", "prod") ?: "prod"
            }

/**
 * Rebuilds the Intent from the Base64 parcel bytes written by startMediaPlayerService. It is null
 * when no session activity is stored.
 */
val Context.sessionActivity: Intent?
    get() =
        this.applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE)
            .run {
                getString("SessionActivity", null)
            }?.let {
                val byteArray = Base64.decode(it, Base64.DEFAULT)
                val parcel = Parcel.obtain()
                parcel.unmarshall(byteArray, 0, byteArray.size)
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound to 0 before createFromParcel.
                parcel.setDataPosition(0)
                val intent = Intent.CREATOR.createFromParcel(parcel)
                // The Intent is built before the parcel is recycled. The parcel must not be
                // touched after this.
                parcel.recycle()
                intent
            }

/**
 * start the media playback service.
 * @param appId application id
 * @param sessionActivity intent of the activity for the media session
 * @param env environment, either dev or prod(default)
 */
@JvmOverloads
fun Context.startMediaPlayerService(
    appId: String,
    sessionActivity: Intent? = null,
    env: String = "prod"
) {
    assert(appId.isNotBlank()) { "appId cannot be empty" }
    // Any env other than exactly "dev" is stored as "prod", including "Dev" or an empty string.
    val validEnv = if (env == "dev") "dev" else "prod"

    // commit() writes synchronously, so each value is in place before the create calls below run.
    applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE).edit().apply {
        putString("AppId", appId)
        commit()
    }

    applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE).edit().apply {
        putString("Env", validEnv)
        commit()
    }

    applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE).edit().apply {
        if (sessionActivity != null) {
            val parcel = Parcel.obtain()
            sessionActivity.writeToParcel(parcel, 0)
            // Flag 0 is Base64.DEFAULT, matching the decode in sessionActivity.
            putString("SessionActivity", Base64.encodeToString(parcel.marshall(), 0))
            parcel.recycle()
        } else {
            // Passing null clears a session activity stored by an earlier call, so the getter
            // stops returning it.
            remove("SessionActivity")
        }

        commit()
    }

    // These run only after all three preferences are committed.
    DrmAgent.create(this)
    PlaybackInfoRepository.create(this)
    DownloadManager.create(this)
}

/**
 * start the media playback service.
 * @param appId application id
 * @param env environment, either dev or prod(default)
 */
fun Context.startMediaPlayerService(appId: String, env: String) {
    startMediaPlayerService(appId, null, env)
}

/**
 * access to the [MediaPlayer]
 *
 * @param block callback to get access to the [MediaPlayer]
 */
fun Context.getMediaPlayer(block: MediaPlayer.() -> Unit) {
    // Builds a new MediaController on every call. The connection is asynchronous, so block runs
    // later, not before this function returns.
    val mediaControllerFuture =
        MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, MediaPlaybackService::class.java))
        )
            .buildAsync()

    // With directExecutor, the listener runs on whichever thread completes the future. If the
    // connection failed, get() throws there.
    mediaControllerFuture.addListener({
        mediaControllerFuture.get().let { mediaController -> MediaPlayer(mediaController, this) }
            .apply(block)
    }, MoreExecutors.directExecutor())
}

/**
 * present the [MediaPlayerActivity]
 * @param uri URI string of the playback item
 */
fun Context.presentMediaPlayer(uri: String) {
    presentMediaPlayer(
        Uri.parse(uri),
        MediaPlayerActivityConfiguration.defaultConfiguration
    )
}

/**
 * present the [MediaPlayerActivity]
 * @param uri URI string of the playback item
 * @param configuration configuration of the [MediaPlayerActivity]
 */
fun Context.presentMediaPlayer(uri: String, configuration: MediaPlayerActivityConfiguration) {
    presentMediaPlayer(Uri.parse(uri), configuration)
}

/**
 * present the [MediaPlayerActivity]
 * @param uri URI of the playback item
 */
fun Context.presentMediaPlayer(uri: Uri) {
    presentMediaPlayer(
        MediaItem.fromUri(uri),
        MediaPlayerActivityConfiguration.defaultConfiguration
    )
}

/**
 * present the [MediaPlayerActivity]
 * @param uri URI of the playback item
 * @param configuration configuration of the [MediaPlayerActivity]
 */
fun Context.presentMediaPlayer(uri: Uri, configuration: MediaPlayerActivityConfiguration) {
    presentMediaPlayer(MediaItem.fromUri(uri), configuration)
}

/**
 * present the [MediaPlayerActivity]
 * @param mediaItem playback item
 */
fun Context.presentMediaPlayer(mediaItem: MediaItem) {
    presentMediaPlayer(
        listOf(mediaItem),
        MediaPlayerActivityConfiguration.defaultConfiguration
    )
}

/**
 * present the [MediaPlayerActivity]
 * @param mediaItem playback item
 * @param configuration configuration of the [MediaPlayerActivity]
 */
fun Context.presentMediaPlayer(
    mediaItem: MediaItem,
    configuration: MediaPlayerActivityConfiguration
) {
    presentMediaPlayer(listOf(mediaItem), configuration)
}

/**
 * present the [MediaPlayerActivity]
 * @param mediaItems playback items
 */
fun Context.presentMediaPlayer(mediaItems: Collection<MediaItem>) {
    // Starts at the first item.
    presentMediaPlayer(
        mediaItems,
        0,
        MediaPlayerActivityConfiguration.defaultConfiguration
    )
}

/**
 * present the [MediaPlayerActivity]
 * @param mediaItems playback items
 * @param configuration configuration of the [MediaPlayerActivity]
 */
fun Context.presentMediaPlayer(
    mediaItems: Collection<MediaItem>,
    configuration: MediaPlayerActivityConfiguration
) {
    presentMediaPlayer(mediaItems, 0, configuration)
}

/**
 * present the [MediaPlayerActivity]
 * @param mediaItems playback items
 * @param startMediaItem start playback media item
 */
fun Context.presentMediaPlayer(mediaItems: Collection<MediaItem>, startMediaItem: MediaItem) {
    // indexOf returns -1 when startMediaItem is not in mediaItems. That -1 is passed on as the
    // start index.
    presentMediaPlayer(
        mediaItems,
        mediaItems.indexOf(startMediaItem),
        MediaPlayerActivityConfiguration.defaultConfiguration
    )
}

/**
 * present the [MediaPlayerActivity]
 * @param mediaItems playback items
 * @param startMediaItem start playback media item
 * @param configuration configuration of the [MediaPlayerActivity]
 */
fun Context.presentMediaPlayer(
    mediaItems: Collection<MediaItem>,
    startMediaItem: MediaItem,
    configuration: MediaPlayerActivityConfiguration
) {
    presentMediaPlayer(mediaItems, mediaItems.indexOf(startMediaItem), configuration)
}

/**
 * present the [MediaPlayerActivity]
 * @param mediaItems playback items
 * @param startIndex index of start playback item
 */
fun Context.presentMediaPlayer(mediaItems: Collection<MediaItem>, startIndex: Int) {
    presentMediaPlayer(
        mediaItems,
        startIndex,
        MediaPlayerActivityConfiguration.defaultConfiguration
    )
}

/**
 * present the [MediaPlayerActivity]
 * @param mediaItems playback items
 * @param startIndex index of start playback item
 * @param configuration configuration of the [MediaPlayerActivity]
 */
@OptIn(UnstableApi::class)
fun Context.presentMediaPlayer(
    mediaItems: Collection<MediaItem>,
    startIndex: Int,
    configuration: MediaPlayerActivityConfiguration
) {
    // Only a string key travels in the intent. The bundle stays in the in-process LargeExtrasStore
    // and is read back through largeExtras.
    val intent = android.content.Intent(this, MediaPlayerActivity::class.java)
    intent.largeExtras =
        MediaPlayerBaseFragment.Parameters(
            mediaItems.toList(),
            startIndex,
            configuration.defaultPlaybackRate,
            pauseAtEndOfMediaItems = false,
            configuration.seekBackwardIncrement,
            configuration.seekForwardIncrement,
            configuration.allowsCellularAccess,
            configuration.allowsBackgroundPlayback,
            configuration.allowsPictureInPicturePlayback,
            configuration.controllerShowTimeout
        ).toBundle().also { it.screenOrientationLock = configuration.screenOrientationLock }
    // keep the player out of the recents list below Android 12
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    }
    startActivity(intent)
}

/**
 * Walks down the ContextWrapper chain until it reaches an Activity. Activity is itself a
 * ContextWrapper, so it is checked inside the loop. Returns null when the chain ends without one,
 * for example for an application context.
 */
fun Context.activity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) {
            return ctx
        }
        ctx = ctx.baseContext
    }

    return null
}
