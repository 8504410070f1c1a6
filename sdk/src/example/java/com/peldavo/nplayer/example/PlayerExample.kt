package com.peldavo.nplayer.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.EventListener
import com.peldavo.nplayer.sdk.MediaPlayer
import com.peldavo.nplayer.sdk.MediaPlayerActivity
import com.peldavo.nplayer.sdk.MediaPlayerActivityConfiguration
import com.peldavo.nplayer.sdk.extensions.getMediaPlayer
import com.peldavo.nplayer.sdk.extensions.presentMediaPlayer
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The host's part, with Robolectric as the device: an app activity presents the player for the
 * files named by -Dmedia (comma-separated for a playlist), the main looper runs until the last item
 * ends or an error shows, the player's events and final state are printed and the player window is
 * saved as a PNG (-Dpng, default target/player.png). Run with -Dtest=PlayerExample.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
class PlayerExample {
    /** The app: once it holds the shared player, it hears its events and presents the player screen. */
    class HostActivity : Activity() {
        var player: MediaPlayer? = null
        private var second = -1L
        // The player holds its listeners weakly; the activity keeps this one. Time updates print once a second.
        private val events = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EventListener::class.java)) { proxy, method, args ->
            val name = method.name.removePrefix("on")
            when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                "toString" -> "events"
                "onTimeUpdate" -> (args[0] as Duration).seconds.takeIf { it != second }?.let { second = it; println("event $name(${args[0]})") }
                else -> println("event $name${args?.joinToString(", ", "(", ")").orEmpty()}")
            }
        } as EventListener

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val items = System.getProperty("media").orEmpty().split(',').filter { it.isNotBlank() }
                .map { MediaItem.fromUri(Uri.fromFile(File(it))) }
            check(items.isNotEmpty()) { "name the media with -Dmedia=/path/a.wav[,/path/b.wav]" }
            getMediaPlayer {
                player = this
                addEventListener(events)
                presentMediaPlayer(items, 0, MediaPlayerActivityConfiguration.defaultConfiguration)
            }
        }
    }

    @Test
    fun run() {
        // Binding reaches the manifest's MediaPlaybackService, as on a device.
        System.setProperty("robolectric.bindRealServices", "true")
        val app = RuntimeEnvironment.getApplication()
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The system's part: start the activity the app asked for.
        val screen = Robolectric.buildActivity(MediaPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val player = host.get().player!!
        val error = { player.playerError ?: ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        // A short item may play through (autoplay) within one step, so ENDED also ends this wait.
        idleUntil { player.playbackState >= Player.STATE_READY || error() != null }
        if (error() == null && !player.playWhenReady) {
            println("host: play")
            player.play()
        }
        idleUntil { player.playbackState == Player.STATE_ENDED || error() != null }
        val state = listOf("", "IDLE", "BUFFERING", "READY", "ENDED")[player.playbackState]
        println("final: state=$state item=${player.currentMediaItemIndex + 1}/${player.mediaItemCount} " +
            "position=${player.currentPosition} ms duration=${player.duration.toMillis()} ms error=${player.playerError?.message}")
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("dialog: ${shadowOf(it).message}") }

        val window = screen.get().window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File(System.getProperty("png", "target/player.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: $png")

        screen.pause().stop().destroy()
        player.release()
        host.destroy()
        idleUntil { true }
    }

    /** Runs the main looper in 10 ms steps until [done]; the player's own threads run meanwhile. */
    private fun idleUntil(done: () -> Boolean) {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        } while (!done())
    }
}
