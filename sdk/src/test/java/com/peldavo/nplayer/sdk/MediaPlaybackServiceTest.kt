package com.peldavo.nplayer.sdk

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.peldavo.nplayer.sdk.extensions.urlWithConfigurations
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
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

    /** Idles the main looper (10 ms of clock a step) until [condition]; the player's threads run in real time. */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 60_000_000_000
        while (!condition()) {
            if (System.nanoTime() > deadline) fail("not reached")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** The service as the system starts it, and a controller bound to it through its component token. */
    private fun connect(): Pair<MediaPlaybackService, MediaController> {
        val service = service.create().get()
        val component = ComponentName(app, MediaPlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        idleUntil { future.isDone }
        return service to future.get()
    }

    /** A mono 16-bit 8 kHz PCM WAV of the given length. */
    private fun wav(millis: Int): Uri {
        val data = 16 * millis
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        val file = File(app.cacheDir, "item$millis.wav").apply { writeBytes(header.array() + ByteArray(data)) }
        return Uri.fromFile(file)
    }

    @Test
    fun controllerPlayAndPauseReachTheSessionPlayer() {
        val (service, controller) = connect()
        controller.setMediaItem(MediaItem.fromUri(wav(5000)))
        controller.prepare()
        controller.play()
        idleUntil { service.mediaPlayer.playWhenReady }
        // Playing puts the service in the foreground with the session's media notification.
        idleUntil { shadowOf(service).lastForegroundNotification != null }
        controller.pause()
        idleUntil { !service.mediaPlayer.playWhenReady }
    }

    @Test
    fun finishedItemIsBroadcastAndItsPositionSaved() {
        val (service, controller) = connect()
        val uri = wav(500)
        controller.setMediaItem(MediaItem.fromUri(uri))
        controller.prepare()
        controller.play()
        idleUntil { service.mediaPlayer.playbackState == Player.STATE_ENDED }
        controller.clearMediaItems()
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
}
