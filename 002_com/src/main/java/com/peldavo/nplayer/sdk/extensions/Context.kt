/*
 * Context extensions that set up the player SDK and let apps reach it. startMediaPlayerService
 * stores the app id and environment in private shared preferences, creates the DRM, playback-info
 * and download singletons, and starts the playback service; getAppId and getEnv read the stored
 * values back. getMediaPlayer connects a MediaController to that service asynchronously and hands
 * a MediaPlayer wrapper to a callback. Every presentMediaPlayer overload chains into the full one,
 * which packs the items into an Intent and launches MediaPlayerActivity.
 */
package com.peldavo.nplayer.sdk.extensions

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.peldavo.nplayer.sdk.DownloadManager
import com.peldavo.nplayer.sdk.DrmAgent
import com.peldavo.nplayer.sdk.MediaPlaybackService
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.MediaPlayerActivity
import com.peldavo.nplayer.sdk.MediaPlayerActivityConfiguration
import com.peldavo.nplayer.sdk.PlaybackInfoRepository
import java.util.UUID

fun Context.startMediaPlayerService(appId: String) = this.startMediaPlayerService(appId, "prod")

fun Context.startMediaPlayerService(appId: String, env: String) {
    // Kotlin's assert only checks when JVM assertions are enabled.
    assert(appId.isNotBlank()) { "appId cannot be empty" }
    // Any other value, including "Dev" in another case, is stored as "prod".
    val env_validated = when(env) {
        "dev" -> "dev"
        else -> "prod"
    }

    // commit writes synchronously, so both values are saved before the create calls below run.
    applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE).edit().putString("AppId", appId).commit()
    applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE).edit().putString("Env", env_validated).commit()
    DrmAgent.create(this)
    PlaybackInfoRepository.create(this)
    DownloadManager.create(this)
    startService(Intent(this, MediaPlaybackService::class.java))
}

/**
 * Returns a constant UUID string, never null, when no app id has been stored yet.
 */
fun Context.getAppId(): String = applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE).getString("AppId", UUID(0L, 0L).toString()) ?: UUID(0L, 0L).toString()

/**
 * Falls back to "prod", the same default startMediaPlayerService uses.
 */
fun Context.getEnv(): String = applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE).getString("Env", "prod") ?: "prod"

fun Context.getMediaPlayer(block: (mediaPlayer: MediaPlayer) -> Unit) {
    // The session token targets MediaPlaybackService, and buildAsync completes the future once the
    // controller has connected to it.
    val controllerFuture = MediaController.Builder(this, SessionToken(this, ComponentName(this, MediaPlaybackService::class.java))).buildAsync()
    // directExecutor runs the listener on the thread that completes the future, or right away on
    // this thread if it is already done, so block may not run on the caller's thread.
    controllerFuture.addListener({ deliverMediaPlayer(controllerFuture, this, block) }, MoreExecutors.directExecutor())
}

fun Context.presentMediaPlayer(uri: String) = this.presentMediaPlayer(Uri.parse(uri), MediaPlayerActivityConfiguration.defaultConfiguration)

fun Context.presentMediaPlayer(uri: String, configuration: MediaPlayerActivityConfiguration) = this.presentMediaPlayer(Uri.parse(uri), configuration)

fun Context.presentMediaPlayer(uri: Uri) = this.presentMediaPlayer(MediaItem.fromUri(uri), MediaPlayerActivityConfiguration.defaultConfiguration)

fun Context.presentMediaPlayer(uri: Uri, configuration: MediaPlayerActivityConfiguration) = this.presentMediaPlayer(MediaItem.fromUri(uri), configuration)

fun Context.presentMediaPlayer(mediaItem: MediaItem) = this.presentMediaPlayer(listOf(mediaItem), MediaPlayerActivityConfiguration.defaultConfiguration)

fun Context.presentMediaPlayer(mediaItem: MediaItem, configuration: MediaPlayerActivityConfiguration) = this.presentMediaPlayer(listOf(mediaItem), configuration)

fun Context.presentMediaPlayer(mediaItems: Collection<MediaItem>) = this.presentMediaPlayer(mediaItems, 0, MediaPlayerActivityConfiguration.defaultConfiguration)

fun Context.presentMediaPlayer(mediaItems: Collection<MediaItem>, configuration: MediaPlayerActivityConfiguration) = this.presentMediaPlayer(mediaItems, 0, configuration)

/**
 * If startMediaItem is not in the collection, indexOf gives -1, which the full overload turns into
 * 0.
 */
fun Context.presentMediaPlayer(mediaItems: Collection<MediaItem>, startMediaItem: MediaItem) = this.presentMediaPlayer(mediaItems, mediaItems.indexOf(startMediaItem), MediaPlayerActivityConfiguration.defaultConfiguration)

fun Context.presentMediaPlayer(mediaItems: Collection<MediaItem>, startMediaItem: MediaItem, configuration: MediaPlayerActivityConfiguration) = this.presentMediaPlayer(mediaItems, mediaItems.indexOf(startMediaItem), configuration)

fun Context.presentMediaPlayer(mediaItems: Collection<MediaItem>, startIndex: Int) = this.presentMediaPlayer(mediaItems, startIndex, MediaPlayerActivityConfiguration.defaultConfiguration)

@OptIn(UnstableApi::class)
fun Context.presentMediaPlayer(mediaItems: Collection<MediaItem>, startIndex: Int, configuration: MediaPlayerActivityConfiguration) {

    val intent = Intent(this, MediaPlayerActivity::class.java)
    // MediaItem cannot go into an Intent directly, so each item becomes a Bundle that also keeps
    // its local configuration, where the playback URI lives.
    intent.putParcelableArrayListExtra("mediaItems", arrayListOf(*mediaItems.map { item -> item.toBundleIncludeLocalConfiguration() }.toTypedArray()))
    // An out-of-range index becomes 0: for three items, -1 or 5 both start at the first item. An
    // empty collection still sends 0.
    intent.putExtra("startIndex", startIndex.takeIf{ it in mediaItems.indices } ?: 0)

    // Below Android 12 (API 31), the player activity is kept out of the recents screen.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    }

    // The configuration gets the intent only after the default extras and flags are in place.
    configuration.apply(intent)
    this.startActivity(intent)
}

/**
 * Follows the baseContext chain and returns the first Activity it finds. It returns null when the
 * chain ends without one, as for the application context.
 */
fun Context.activity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

/**
 * get() does not block, because the listener only runs after the future is done. If the connection
 * fails, get() throws an ExecutionException inside the listener.
 */
private fun deliverMediaPlayer(controllerFuture: ListenableFuture<*>, context: Context, block: (mediaPlayer: MediaPlayer) -> Unit) = block((controllerFuture.get() as Player).let { MediaPlayer(it, context) })
