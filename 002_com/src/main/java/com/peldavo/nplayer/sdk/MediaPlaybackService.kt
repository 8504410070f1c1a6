/*
 * Media session service that builds one ExoPlayer, wraps it in MediaPlayer and MediaPlayerWrapper,
 * and hands the same session to every controller. onCreate creates the DRM, playback-info and
 * download objects before the player. Data and media sources are then built through the session
 * and DRM wrappers. Items added by controllers are replaced with updated copies on a background
 * thread before the session gets them. When playback finishes, the nested listener sends a
 * broadcast. onDestroy detaches that listener and then releases the player and the session.
 */
package com.peldavo.nplayer.sdk

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.annotation.OptIn
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.ListenableFuture
import com.peldavo.nplayer.sdk.extensions.urlWithConfigurations
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.Future

class MediaPlaybackService : MediaSessionService(), MediaSession.Callback {
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var mediaSession: MediaSession
    private val componentListener = ComponentListener(this)

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        Log.d("MediaPlaybackService", "onCreate")
        // These create calls come before the player is built, and createDataSource later reads
        // DrmAgent.shared.name.
        DrmAgent.create(this)
        PlaybackInfoRepository.create(this)
        DownloadManager.create(this)
        // Registers application/smil+xml as a text track type, so tracks with that MIME type are
        // handled as subtitles.
        MimeTypes.registerCustomMimeType("application/smil+xml", "sami", C.TRACK_TYPE_TEXT)
        // Each time the factory is asked, it builds a new SessionDataSource around a new
        // DefaultDataSource.
        val dataSourceFactory = DataSource.Factory { createDataSource(this) }
        // Seek back and seek forward each move 10,000 ms. The true flag lets the player handle
        // audio focus. ALLOW_CAPTURE_BY_NONE stops other apps from capturing the audio.
        val player = ExoPlayer.Builder(this)
            .setDeviceVolumeControlEnabled(true)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .setMediaSourceFactory(
                DrmMediaSourceFactory(
                    DefaultMediaSourceFactory(dataSourceFactory)
                        .setSubtitleParserFactory(FilteredSubtitleParserFactory())
                )
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE)
                    .build(),
                true
            )
            .build()
        mediaPlayer = MediaPlayer(player)
        mediaPlayer.addEventListener(componentListener)
        // FLAG_IMMUTABLE is only available from API 23, so older versions pass 0.
        val immutableFlag = if (Util.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        // Tapping the session opens MediaPlayerActivity with backFromNotification set to true.
        // FLAG_UPDATE_CURRENT puts the new extras into an existing pending intent.
        val sessionActivityPendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MediaPlayerActivity::class.java).apply {
                putExtra("backFromNotification", true)
            },
            immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The session drives MediaPlayerWrapper, not the ExoPlayer directly.
        mediaSession = MediaSession.Builder(this, MediaPlayerWrapper(this, mediaPlayer))
            .setSessionActivity(sessionActivityPendingIntent)
            .setCallback(this)
            .build()
    }

    override fun onDestroy() {
        Log.d("MediaPlaybackService", "onDestroy")
        // The listener is detached first so it gets no events during release, and the player is
        // released before the session.
        mediaPlayer.removeEventListener(componentListener)
        mediaSession.player.release()
        mediaSession.release()
        super.onDestroy()
    }

    /**
     * Every controller receives the same session, and none is refused.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession {
        return mediaSession
    }

    /**
     * Returning a future lets the session wait for the updated items without blocking this call.
     */
    override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>
    ): ListenableFuture<MutableList<MediaItem>> {
        // The future is completed, or failed, on a background thread.
        return CallbackToFutureAdapter.getFuture { completer ->
            updateMediaItemsAsync(mediaItems, completer)
        }
    }

    companion object {
        private fun createDataSource(service: MediaPlaybackService) = SessionDataSource(
            DefaultDataSource(service, DrmAgent.shared.name, false)
        )

        private fun copyUpdatedItems(mediaItems: List<MediaItem>, completer: Completer<MutableList<MediaItem>>) {
            // Each item is replaced by its updated copy, keeping the original order. A failure
            // while updating fails the future.
            try {
                completer.set(mediaItems.map {
                    it.toUpdatedItem()
                }.toMutableList())
            } catch (e: Throwable) {
                completer.setException(e)
            }
        }

        /**
         * Each call makes its own single-thread executor. Calling shutdown right after submit
         * still lets the queued task run, and then the thread ends.
         */
        private fun updateMediaItemsAsync(mediaItems: List<MediaItem>, completer: Completer<MutableList<MediaItem>>): Future<*> {
            val executor = Executors.newSingleThreadExecutor()
            val future = executor.submit {
                copyUpdatedItems(mediaItems, completer)
            }
            executor.shutdown()
            return future
        }
    }

    /**
     * Holds the service weakly, so once the service is gone, finish events are dropped and no
     * broadcast is sent.
     */
    internal class ComponentListener(outer: MediaPlaybackService) : EventListener {
        private val outerRef = WeakReference(outer)

        override fun onPlaybackFinish(mediaItem: MediaItem, position: Duration, duration: Duration?, reason: PlaybackFinishReason) {
            outerRef.get()?.let {
                val intent = Intent("com.peldavo.nplayer.sdk.ACTION_PLAYBACK_FINISHED")
                // Times are sent in milliseconds, and the reason is sent as the enum name.
                // Receivers must treat the duration extra as optional.
                intent.putExtra("uri", mediaItem.urlWithConfigurations().toString())
                intent.putExtra("currentTime", position.toMillis())
                duration?.let { d -> intent.putExtra("duration", d.toMillis()) }
                intent.putExtra("reason", reason.name)
                it.sendBroadcast(intent)
            }
        }
    }
}
