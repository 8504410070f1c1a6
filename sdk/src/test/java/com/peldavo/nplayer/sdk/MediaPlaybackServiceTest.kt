package com.peldavo.nplayer.sdk

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import com.sun.net.httpserver.HttpServer
import com.peldavo.nplayer.sdk.extensions.getMediaPlayer
import com.peldavo.nplayer.sdk.extensions.startMediaPlayerService
import com.peldavo.nplayer.sdk.extensions.urlWithConfigurations
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MediaPlaybackService::class.java)

    @After
    fun destroyService() {
        service.destroy()
    }

    /** The service as the system creates it; a bind to its component gets the service's own binder. */
    private fun startService(): MediaPlaybackService {
        val service = service.create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        return service
    }

    /** The host's player: a MediaController on the service's session, as getMediaPlayer hands it out. */
    private fun hostPlayer(): MediaPlayer {
        var player: MediaPlayer? = null
        app.getMediaPlayer { player = this }
        idleUntil { player != null }
        return player!!
    }

    @Test
    fun hostControllerPlaysAndPausesTheSessionPlayer() {
        val sessionActivity = Intent(app, MediaPlayerActivity::class.java)
        app.startMediaPlayerService("app-id", sessionActivity)
        val service = startService()
        assertEquals(sessionActivity.component, shadowOf(service.mediaSession.sessionActivity).savedIntent.component)

        val player = hostPlayer()
        player.setMediaItem(MediaItem.fromUri(wavUri(5000)))
        // Repeated, so the item cannot end before it is seen playing (Robolectric plays its audio
        // far faster than the clock).
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.prepare()
        // A loaded item starts by itself (autoplay, in the session's player and in the host's).
        idleUntil { player.isPlaying }
        player.pause()
        idleUntil { !service.mediaPlayer.playWhenReady }
        player.play()
        idleUntil { service.mediaPlayer.playWhenReady }
        // Playing puts the service in the foreground with the session's media notification.
        idleUntil { shadowOf(service).lastForegroundNotification != null }
    }

    @Test
    fun finishedItemIsBroadcastAndItsPositionSaved() {
        val service = startService()
        val player = hostPlayer()
        val uri = wavUri(500)
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        player.play()
        idleUntil { service.mediaPlayer.playbackState == Player.STATE_ENDED }
        player.clearMediaItems()
        val action = "com.peldavo.nplayer.sdk.ACTION_PLAYBACK_FINISHED"
        idleUntil { shadowOf(app).broadcastIntents.any { it.action == action } }

        val intent = shadowOf(app).broadcastIntents.single { it.action == action }
        assertEquals(app.packageName, intent.`package`)
        assertEquals(MediaItem.fromUri(uri).urlWithConfigurations().toString(), intent.getStringExtra("uri"))
        // An item that played to its end is finished at zero, so it starts over next time.
        assertEquals(0L, intent.getLongExtra("currentTime", -1))
        assertEquals(500L, intent.getLongExtra("duration", -1))
        assertEquals("Ended", intent.getStringExtra("reason"))
        val saved = PlaybackInfoRepository.shared.findBy(uri)!!
        assertEquals(Duration.ZERO to Duration.ofMillis(500), saved.lastPlayedTime to saved.duration)
    }

    @Test
    fun reopenedItemResumesWhereItWasLeft() {
        val service = startService()
        val player = hostPlayer()
        // Nothing starts by itself, so the stop at 2 s does not race the player's audio, which
        // Robolectric plays far faster than the clock.
        player.autoplay = false
        service.mediaPlayer.autoplay = false
        val uri = wavUri(6000)
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        idleUntil { service.mediaPlayer.playbackState == Player.STATE_READY }
        player.seekTo(2000)
        idleUntil { !service.mediaPlayer.seeking && service.mediaPlayer.currentTime.toMillis() == 2000L }
        // Leaving the item saves where it stood.
        player.clearMediaItems()
        idleUntil { PlaybackInfoRepository.shared.findBy(uri)?.lastPlayedTime != null }
        assertEquals(Duration.ofMillis(2000), PlaybackInfoRepository.shared.findBy(uri)!!.lastPlayedTime)

        // Opened again, it is sought to the saved position as soon as its tracks are known.
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        idleUntil { !service.mediaPlayer.currentTracks.isEmpty }
        assertEquals(2000L, service.mediaPlayer.currentPosition)
    }

    @Test
    fun repeatedRangeKeepsPlayingThroughJumpsBack() {
        val service = startService()
        val player = hostPlayer()
        // A loopback server sends the 10 s item in 1 s pieces 100 ms apart, so the item's repeat is
        // still loading when playback jumps back and the item loads again.
        val wav = File(wavUri(10000).path!!).readBytes()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, wav.size.toLong())
            runCatching { exchange.responseBody.use { out -> for (i in wav.indices step 16000) { out.write(wav, i, minOf(16000, wav.size - i)); out.flush(); Thread.sleep(100) } } }
        }
        server.start()
        try {
            val jumps = mutableListOf<Duration>()
            player.addEventHandler(EventHandler.PositionDiscontinuity { _, _, to -> jumps += to })
            player.load(Uri.parse("http://${server.address.address.hostAddress}:${server.address.port}/item.wav"))
            player.repeatRange = MediaPlayer.RepeatRange(Duration.ofSeconds(2), Duration.ofMillis(9500))
            idleUntil { jumps.count { it == Duration.ofSeconds(2) } >= 10 || service.mediaPlayer.error != null }
            assertNull(service.mediaPlayer.error)
        } finally {
            server.stop(0)
        }
    }
}
