/*
 * Runs the media session service. onCreate creates DrmAgent, PlaybackInfoRepository and
 * DownloadManager, then builds an ExoPlayer whose data sources go through DrmRedirectDataSource.
 * It wraps that player in MediaPlayer, then in MediaSessionPlayer, and publishes one MediaSession
 * that is returned to every controller. ComponentListener turns each playback-finish event from
 * MediaPlayer into a broadcast intent. Items added by controllers are rewritten on a background
 * thread before the returned future completes. onDestroy removes the listener, then releases the
 * player and the session.
 */
package com.peldavo.nplayer.sdk

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.annotation.OptIn
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.content.IntentCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.ListenableFuture
import com.peldavo.nplayer.sdk.extensions.getSessionActivity
import com.peldavo.nplayer.sdk.extensions.urlWithConfigurations
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.Executors

class MediaPlaybackService : MediaSessionService(), MediaSession.Callback {

    /**
     * This is built at construction, before mediaPlayer exists. It holds the service only through
     * a weak reference, so it does not keep a destroyed service reachable.
     */
    private val componentListener = ComponentListener(this)
    private lateinit var mediaPlayer: MediaPlayer

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession {
        return mediaSession
    }

    /**
     * Assigned at the end of onCreate. onGetSession and onStartCommand read it and would throw if
     * called before onCreate.
     */
    private lateinit var mediaSession: MediaSession

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onCreate() {
        super.onCreate()

        Log.d("MediaPlaybackService", "onCreate")

        // DrmAgent is created before the player, whose data source factory reads DrmAgent.shared
        // each time it makes a source.
        DrmAgent.create(this)
        PlaybackInfoRepository.create(this)
        DownloadManager.create(this)

        // Registers the SAMI mime type as a text track type with codec prefix "sami", so tracks of
        // that type are handled as subtitles.
        MimeTypes.registerCustomMimeType(MimeTypes_APPLICATION_SAMI, "sami", C.TRACK_TYPE_TEXT)

        // Every new data source is a DefaultDataSource that uses DrmAgent.shared.name as its user
        // agent and has cross-protocol redirects turned off. It is wrapped in
        // DrmRedirectDataSource.
        val dataSourceFactory = DataSource.Factory { ->
            val defaultDataSource = DefaultDataSource(this, DrmAgent.shared.name, false)
            val dataSource = DrmRedirectDataSource(defaultDataSource)
            dataSource
        }

        // Seek back and seek forward both move 10 * 1000 = 10000 ms. The true passed with the
        // audio attributes makes the player handle audio focus, and ALLOW_CAPTURE_BY_NONE blocks
        // other apps from capturing the audio.
        val exoPlayer = ExoPlayer.Builder(this)
            .setDeviceVolumeControlEnabled(true)
            .setSeekBackIncrementMs(10 * 1000)
            .setSeekForwardIncrementMs(10 * 1000)
            .setMediaSourceFactory(PlayerFactories.MediaSourceFactoryWrapper(DefaultMediaSourceFactory(dataSourceFactory)))
            .setRenderersFactory(PlayerFactories.SubtitleRenderersFactory(this))
            .setAudioAttributes(AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE)
                .build(), true)
            .build()

        mediaPlayer = MediaPlayer(exoPlayer)
        mediaPlayer.addListener(componentListener)

        // Controllers see MediaSessionPlayer rather than the ExoPlayer itself. onDestroy releases
        // that same object through mediaSession.player.
        val mediaSessionPlayer = MediaSessionPlayer(this, mediaPlayer)
        mediaSession = MediaSession.Builder(this, mediaSessionPlayer)
            .setCallback(this)
            .setSessionActivity(
                PendingIntent.getActivity(
                    this,
                    0,
                    getSessionActivity(),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
    }

    override fun onDestroy() {
        Log.d("MediaPlaybackService", "onDestroy")

        mediaPlayer.removeListener(componentListener)

        val player = mediaSession.player
        player.release()

        mediaSession.release()

        super.onDestroy()
    }

    @OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A caller can swap the session activity by sending a PendingIntent in the
        // "sessionActivity" extra. A null intent or a missing extra keeps the current activity.
        val sessionActivity = intent?.let {
           IntentCompat.getParcelableExtra(it, "sessionActivity", PendingIntent::class.java)
        }
        if (sessionActivity != null) {
            mediaSession.setSessionActivity(sessionActivity)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>
    ): ListenableFuture<List<MediaItem>> {
        // The future completes off the main thread with the rewritten items, or fails with
        // whatever the rewriting threw.
        return CallbackToFutureAdapter.getFuture { completer ->
            updateItemsAsync(mediaItems, completer)
        }
    }

    class ComponentListener(outer: MediaPlaybackService) : MediaPlayer.Listener {
        private val serviceRef = WeakReference(outer)
        /**
         * Returns without broadcasting once the service has been collected. Times are sent in
         * milliseconds, so a position of 90 s becomes currentTime 90000. duration is added only
         * when it is known, and reason carries the enum name.
         */
        override fun onPlaybackFinish(
            mediaItem: MediaItem,
            position: Duration,
            duration: Duration?,
            reason: PlaybackFinishReason,
        ) {
            val context = serviceRef.get() ?: return

            val intent = Intent("com.peldavo.nplayer.sdk.ACTION_PLAYBACK_FINISHED")
            intent.putExtra("uri", "${mediaItem.urlWithConfigurations()}")
            intent.putExtra("currentTime", position.toMillis())
            if (duration != null) {
                intent.putExtra("duration", duration.toMillis())
            }
            intent.putExtra("reason", reason.name)
            context.sendBroadcast(intent)
        }
    }

    companion object {
        private fun completeUpdatedItems(
            mediaItems: List<MediaItem>,
            completer: CallbackToFutureAdapter.Completer<List<MediaItem>>
        ) {
            try {
                // Any Throwable raised while mapping fails the future, so it does not escape the
                // worker thread.
                val updatedMediaItems = mediaItems.map { mediaItem -> mediaItem.toUpdatedItem() }
                completer.set(updatedMediaItems.toMutableList())
            } catch (e: Throwable) {
                completer.setException(e)
            }
        }

        /**
         * Each call creates its own single-thread executor and submits one task. shutdown lets
         * that queued task finish and then lets the thread end. The returned Future is not used by
         * onAddMediaItems.
         */
        private fun updateItemsAsync(
            mediaItems: List<MediaItem>,
            completer: CallbackToFutureAdapter.Completer<List<MediaItem>>
        ) = Executors.newSingleThreadExecutor().let { executor ->
            executor.submit { completeUpdatedItems(mediaItems, completer) }.also { executor.shutdown() }
        }
    }
}
