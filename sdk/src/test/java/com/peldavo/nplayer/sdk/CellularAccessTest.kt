/*
 * These tests check that a player with cellular access turned off refuses network streams on a
 * mobile connection. The shadow connectivity manager reports a connected mobile network, so
 * loading an https stream reports NoCellularAccessException and leaves the player idle. The test
 * then fires every registered network callback by hand. The player answers with a second such
 * error and clears playWhenReady. Finally a local file, which needs no network, plays to its end
 * on the same connection.
 */
package com.peldavo.nplayer.sdk

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class CellularAccessTest {
    @Test
    fun streamIsRefusedOnAMeteredNetworkAndAFilePlays() {
        val context = RuntimeEnvironment.getApplication()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // TYPE_MOBILE is what marks the active network as cellular.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED
        ))
        val player = MediaPlayer(context).apply { allowsCellularAccess = false }
        val errors = mutableListOf<PlaybackException>()
        player.addEventHandler(EventHandler.Error { errors += it })

        player.load("https://media.example/movie.mp4")
        assertTrue(errors.single() is NoCellularAccessException)
        assertEquals(Player.STATE_IDLE, player.playbackState)

        // The callback registered by the player pauses with the same error when the network changes.
        player.playWhenReady = true
        // Calling each registered callback directly stands in for a network change.
        shadowOf(cm).networkCallbacks.forEach {
            it.onCapabilitiesChanged(cm.activeNetwork!!, ShadowNetworkCapabilities.newInstance())
        }
        idleUntil { errors.size == 2 }
        assertTrue(errors[1] is NoCellularAccessException && !player.playWhenReady)

        // The network is still mobile here, so reaching STATE_ENDED shows that local files are not
        // refused.
        player.load(wavUri(500))
        idleUntil { player.playbackState == Player.STATE_ENDED }
    }
}
