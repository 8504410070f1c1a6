package com.peldavo.nplayer.sdk.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.MediaItem
import com.peldavo.nplayer.sdk.EventListener
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.MediaPlayerActivity
import com.peldavo.nplayer.sdk.extensions.getMediaPlayer
import com.peldavo.nplayer.sdk.extensions.presentMediaPlayer
import com.peldavo.nplayer.sdk.extensions.startMediaPlayerService
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The app's part: starts the SDK, listens to the shared player and presents the media it was given. */
class HostActivity : Activity() {
    var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startMediaPlayerService("nplayer-example")
        val items = intent.getStringArrayExtra("media")!!.map { MediaItem.fromUri(Uri.fromFile(File(it))) }
        getMediaPlayer {
            player = this
            addEventListener(printer)
            presentMediaPlayer(items)
        }
    }

    /** Prints every event the player sends, with its arguments. */
    private val printer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EventListener::class.java)) { proxy, method, args ->
        when (method.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "printer"
            else -> println("event ${method.name.removePrefix("on")}" + args.orEmpty().joinToString(", ", " ") {
                (it as? Duration)?.let { "${it.toMillis()} ms" } ?: "${(it as? MediaItem)?.localConfiguration?.uri ?: it}"
            }).let { null }
        }
    } as EventListener
}

/**
 * Robolectric as the host: `mvn -B -Pexample test [-Dmedia=a.wav,b.wav]` from the repo root (paths
 * relative to it; several make a playlist; none: a 2-second tone it writes). Drives the main looper
 * until the items end or an error shows, prints the player's events and final state and saves the
 * player window as a PNG (-Dpng, default sdk/target/example/player.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
class PlayerExample {
    @Test
    fun run() {
        val media = System.getProperty("media").orEmpty().split(',').filter { it.isNotBlank() }.map { File(it).absolutePath }
            .ifEmpty { listOf(tone(File("sdk/target/example/tone.wav"), 2000).absolutePath) }
        // Binding reaches the manifest's MediaPlaybackService, as on a device.
        System.setProperty("robolectric.bindRealServices", "true")
        val app = RuntimeEnvironment.getApplication()
        val host = Robolectric.buildActivity(HostActivity::class.java, Intent().putExtra("media", media.toTypedArray())).setup()

        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(MediaPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idleUntil { screen.get().isFinishing || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        val player = host.get().player!!
        println("final: state ${listOf("", "IDLE", "BUFFERING", "READY", "ENDED")[player.playbackState]}, item ${player.currentMediaItemIndex + 1} of ${player.mediaItemCount}, " +
            "${player.currentTime.toMillis()} of ${player.duration.toMillis()} ms, ended ${player.ended}, error ${player.error?.run { "$errorCodeName ($message)" }}, " +
            "screen finishing ${screen.get().isFinishing}")
        val window = screen.get().window.decorView
        val png = File(System.getProperty("png") ?: "sdk/target/example/player.png").absoluteFile.apply { parentFile.mkdirs() }
        Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).apply {
            window.draw(Canvas(this))
            png.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("window: $png")
        screen.destroy()
        host.destroy()
    }

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 600_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "neither ended nor failed in 10 minutes" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** A mono 16-bit 8 kHz PCM WAV of a 440 Hz tone. */
    private fun tone(file: File, millis: Int): File {
        val samples = 8 * millis
        val wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + 2 * samples).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * samples)
        repeat(samples) { wav.putShort((8000 * sin(2 * PI * 440 * it / 8000)).toInt().toShort()) }
        return file.apply { parentFile.mkdirs(); writeBytes(wav.array()) }
    }
}
