/*
 * Runs a media session service around one ExoPlayer whose network requests go through a customized
 * data source chain. onCreate sets up shared singletons, then the player and its MediaPlayer
 * wrapper, then the session; onDestroy releases them in reverse. Finished playback and
 * media-button events leave the service as broadcasts limited to this package, and onAddMediaItems
 * fills in request metadata on one background thread.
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
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import app.codec.DelegatingMediaSourceFactory
import app.codec.SubtitleRenderersFactory
import com.google.common.util.concurrent.ListenableFuture
import com.peldavo.nplayer.sdk.extensions.sessionActivity
import com.peldavo.nplayer.sdk.extensions.urlWithConfigurations
import java.lang.ref.WeakReference
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Proxy
import java.time.Duration
import java.util.concurrent.Executors
import okhttp3.Dns
import okhttp3.OkHttp
import okhttp3.OkHttpClient

class MediaPlaybackService : MediaSessionService(), MediaSession.Callback {
    /**
     * Assigned in onCreate and handed to every controller by onGetSession, so it must not be read
     * before onCreate runs.
     */
    lateinit var mediaSession: MediaSession

    internal lateinit var mediaPlayer: MediaPlayer

    /**
     * Holds the service weakly, so a callback that arrives after the service is gone is dropped
     * instead of keeping the service alive.
     */
    class ComponentListener(outer: MediaPlaybackService) : MediaPlayer.Listener {
        private val serviceRef = WeakReference(outer)

        override fun onPlaybackFinish(
            mediaItem: MediaItem, position: Duration, duration: Duration?, reason: PlaybackFinishReason
        ) {
            val service = serviceRef.get() ?: return

            val intent =
                Intent("com.peldavo.nplayer.sdk.ACTION_PLAYBACK_FINISHED").setPackage(service.packageName).apply {
                    putExtra("uri", mediaItem.urlWithConfigurations().toString())
                    // toMillis throws when the Duration does not fit in a long, so runCatching
                    // sends 0 instead of failing the broadcast.
                    putExtra("currentTime", position.runCatching { toMillis() }.getOrDefault(0L))
                    // The duration extra is omitted when the duration is null or cannot be
                    // converted, so receivers must treat it as optional.
                    duration?.runCatching { toMillis() }?.onSuccess {
                        putExtra(
                            "duration", it
                        )
                    }
                    putExtra("reason", reason.name)
                }

            service.sendBroadcast(intent)
        }
    }

    private val componentListener: ComponentListener = ComponentListener(this)
    /**
     * With a single thread, onAddMediaItems requests are resolved one at a time in submission
     * order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession {
        return mediaSession
    }

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        Log.d("MediaPlaybackService", "onCreate")

        // These are created before the player because the data source factories below read
        // DrmAgent.shared.name as the user agent.
        DrmAgent.create(this)
        PlaybackInfoRepository.create(this)
        DownloadManager.create(this)

        // Registers the SAMI constant so that MimeTypes reports tracks of that type as text
        // tracks.
        MimeTypes.registerCustomMimeType(
            MimeTypes_APPLICATION_SAMI, "sami", C.TRACK_TYPE_TEXT
        )

        val contextCLoader = Thread.currentThread().contextClassLoader ?: ClassLoader.getSystemClassLoader()
        // If the first class probe succeeds, requests go through a customized OkHttp client;
        // otherwise the platform DefaultDataSource is used.
        val baseDataSourceFactory: DataSource.Factory = if (runCatching {
            Class.forName("", false, contextCLoader)
        }.isSuccess) {
            val okHttpClientBuilder = OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
            // A version string that does not parse counts as major version 0, so the IPv4-only
            // filter below is applied.
            val majorVersionNum = OkHttp.VERSION.split(*charArrayOf()).firstOrNull()?.toIntOrNull() ?: 0
            // The local host name resolves to a fixed address; OkHttp before version 5 gets IPv4 addresses only.
            val okHttpClient = okHttpClientBuilder
                .dns(object : Dns { override fun lookup(hostname: String): List<InetAddress> {
                    if (hostname == "local.player-host.example")
                        return listOf(InetAddress.getByAddress(hostname, byteArrayOf()))
                    val lookupList = Dns.SYSTEM.lookup(hostname)
                    return if (majorVersionNum < 5) lookupList.filter {
                        it is Inet4Address
                    }
                    else lookupList
                } }).build()
            // Uses the media3 OkHttp extension if its class can be loaded, and
            // FallbackOkHttpDataSource if not; both use the same client and user agent.
            if (runCatching {
                Class.forName("androidx.media3.datasource.okhttp.OkHttpDataSource", false, contextCLoader)
            }.isSuccess) OkHttpDataSource.Factory { okHttpClient.newCall(it) }.setUserAgent(DrmAgent.shared.name)
            else FallbackOkHttpDataSource.Factory { okHttpClient.newCall(it) }.setUserAgent(DrmAgent.shared.name)
        } else DataSource.Factory { DefaultDataSource(this, DrmAgent.shared.name, false) }

        // A data source opens one stream at a time, so each loader gets its own chain.
        val dataSourceFactory = DataSource.Factory { SignedDataSource(DefaultDataSource(this, baseDataSourceFactory.createDataSource())) }

        // Seeks move 10 seconds either way, and playback pauses at the end of each item. Audio is
        // movie content that other apps may not capture, and the player manages audio focus.
        val player = ExoPlayer.Builder(this).setDeviceVolumeControlEnabled(true).setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000).setPauseAtEndOfMediaItems(true).setMediaSourceFactory(
                DelegatingMediaSourceFactory(
                    DefaultMediaSourceFactory(
                        dataSourceFactory
                    )
                )
            ).setRenderersFactory(SubtitleRenderersFactory(this)).setAudioAttributes(
                AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA).setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE).build(), true
            ).build()
        // The session and the finish listener both act on this same wrapper, so broadcasts follow
        // playback started from any controller.
        mediaPlayer = MediaPlayer(player)

        mediaPlayer.addListener(componentListener)

        // Any activity from the sessionActivity extension becomes an immutable PendingIntent at
        // build time; onStartCommand can replace it later.
        mediaSession = MediaSession.Builder(this, ForwardingSubtitlePlayer(this, mediaPlayer)).setCallback(this)
            .apply { this@MediaPlaybackService.sessionActivity?.let { setSessionActivity(PendingIntent.getActivity(this@MediaPlaybackService, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)) } }.build()
    }

    override fun onDestroy() {
        Log.d("MediaPlaybackService", "onDestroy")

        // The listener is removed before the player is released, and the session's player is
        // released before the session itself.
        mediaPlayer.removeListener(componentListener)
        mediaSession.player.release()
        mediaSession.release()

        executor.shutdown()

        super.onDestroy()
    }

    @OptIn(UnstableApi::class)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A caller can pass a PendingIntent in the sessionActivity extra to change the activity
        // the session points controllers to.
        intent?.let {
            IntentCompat.getParcelableExtra(
                it, "sessionActivity", PendingIntent::class.java
            )
        }?.let { mediaSession.setSessionActivity(it) }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onAddMediaItems(
        mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>
    ): ListenableFuture<MutableList<MediaItem>> = CallbackToFutureAdapter.getFuture { completer ->
        executor.submit {
            try {
                completer.set(mediaItems.map { mediaItem ->
                    mediaItem.buildUpon().apply {
                        mediaItem.requestMetadata.let {
                            // Items that already carry a request media URI stay unchanged; the
                            // rest copy their playback URI, which is null when the item has no
                            // local configuration.
                            if (it.mediaUri != null) return@apply
                            setRequestMetadata(
                                it.buildUpon().setMediaUri(mediaItem.localConfiguration?.uri).build()
                            )
                        }
                    }.build()
                }.toMutableList())
            } catch (e: Throwable) {
                completer.setException(e)
            }
        }
    }

    @OptIn(UnstableApi::class)
    override fun onMediaButtonEvent(
        session: MediaSession, controllerInfo: MediaSession.ControllerInfo, intent: Intent
    ): Boolean {
        // The default handling's result is returned unchanged; the broadcast carries the button
        // intent's extras whatever that result is.
        val bc = super.onMediaButtonEvent(session, controllerInfo, intent)
        sendBroadcast(
            Intent("com.peldavo.nplayer.sdk.ACTION_MEDIA_BUTTON_EVENT").setPackage(packageName).putExtras(
                intent
            )
        )
        return bc
    }
}
