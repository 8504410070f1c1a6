/*
 * Opens MediaPlayerActivity the way an app does, by calling presentMediaPlayer on a plain
 * activity. Robolectric then builds the intent that call started, with real service binding
 * switched on. present and open return the MediaPlayerFragment once it has a player. Each opened
 * controller is kept in screens so that closeScreens can destroy it after the test and reset the
 * default view classes. The tests cover the configuration reaching the player, picture-in-picture
 * actions sent as broadcasts, which controls show, intent extras after parcelling, error dialogs,
 * and custom view classes across recreation.
 */
package com.peldavo.nplayer.sdk

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.peldavo.nplayer.sdk.extensions.largeExtras
import com.peldavo.nplayer.sdk.extensions.withDrmConfiguration
import com.peldavo.nplayer.sdk.extensions.presentMediaPlayer
import com.peldavo.nplayer.sdk.extensions.screenOrientationLock
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PresentMediaPlayerTest {
    /**
     * Subclasses with nothing added; they only show whether the activity instantiates the classes
     * set as defaults.
     */
    class PlainControlView(context: Context) : MediaPlayerControlView(context)
    class PlainInfoView(context: Context) : MediaPlayerInfoView(context)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every screen opened through open, so that closeScreens can destroy them all.
     */
    private val screens = mutableListOf<ActivityController<MediaPlayerActivity>>()

    /** Binding reaches the manifest's MediaPlaybackService, as on a device. */
    @Before fun bindRealServices() { System.setProperty("robolectric.bindRealServices", "true") }

    /** Closing the screens releases their controllers, which unbinds and so ends the service. */
    @After fun closeScreens() {
        screens.forEach { it.destroy() }
        // Idling after destroy lets the unbinding run before the property is cleared.
        shadowOf(Looper.getMainLooper()).idle()
        System.clearProperty("robolectric.bindRealServices")
        // The defaults are set on the class rather than on an instance, so they are put back to
        // the classic views for the next test.
        MediaPlayerActivity.setDefaultControlViewClass(MediaPlayerClassicControlView::class.java)
        MediaPlayerActivity.setDefaultInfoViewClass(MediaPlayerClassicInfoView::class.java)
    }

    /** Starts the screen an app's activity asked for with presentMediaPlayer; its fragment, once it has a player. */
    private fun present(uri: Uri, configuration: MediaPlayerActivityConfiguration): MediaPlayerFragment {
        // A throwaway activity records the started intent, and nextStartedActivity hands that
        // intent to the real screen.
        Robolectric.buildActivity(Activity::class.java).setup().get().presentMediaPlayer(uri, configuration)
        return open(Robolectric.buildActivity(MediaPlayerActivity::class.java, shadowOf(app).nextStartedActivity), null)
    }

    private fun open(screen: ActivityController<MediaPlayerActivity>, state: Bundle?): MediaPlayerFragment {
        screens += screen
        // Setting up with a saved Bundle recreates the screen from its saved state instead of
        // starting it fresh.
        val activity = (if (state == null) screen.setup() else screen.setup(state)).get()
        // The screen holds the fragment in its player container.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.media_player_fragment_container_id) as MediaPlayerFragment
        // The fragment gets its player asynchronously, so it is polled until the player is
        // present.
        idleUntil { fragment.player != null }
        return fragment
    }

    @Test
    fun presentedListPlaysToItsEndWithTheConfiguration() {
        val configuration = MediaPlayerActivityConfiguration(
            defaultPlaybackRate = 1.5f, seekBackwardIncrement = Duration.ofSeconds(3), seekForwardIncrement = Duration.ofSeconds(7),
            screenOrientationLock = MediaPlayerActivityConfiguration.ScreenOrientationLock.Portrait
        )
        // Two items of one format: a controller reports no track change between them. The first is
        // long enough to be still playing when the window's buttons are pressed.
        val items = listOf(MediaItem.fromUri(wavUri(20000)), MediaItem.fromUri(wavUri(1000)))
        Robolectric.buildActivity(Activity::class.java).setup().get().presentMediaPlayer(items, 0, configuration)
        val fragment = open(Robolectric.buildActivity(MediaPlayerActivity::class.java, shadowOf(app).nextStartedActivity), null)
        // The Portrait lock shows as the activity's requested orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, fragment.requireActivity().requestedOrientation)
        val player = fragment.player!!
        // The fragment's listener closes the screen when the last item ends; the item that ended is noted.
        var endedItem: Int? = null
        player.addListener(object : Player.Listener {
            // The index at STATE_ENDED records which item ended; the test expects 1, the second
            // item.
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) endedItem = player.currentMediaItemIndex }
        })
        // The item plays on its own once its tracks are known, and the service's audio is not paced
        // in real time, so it may be past READY by the time it is looked at.
        idleUntil { player.playbackState >= Player.STATE_READY }
        // The 3 s and 7 s increments from the configuration are expected on the player.
        assertEquals(Duration.ofSeconds(3) to Duration.ofSeconds(7), player.seekBackIncrement to player.seekForwardIncrement)
        assertEquals(1.5f, player.playbackRate)
        // The window's buttons: rewind, play or pause, fast forward; they reach the player through the fragment's receiver.
        val titles = player.pictureInPictureActions(fragment.requireActivity()).map { it.title.toString() }
        // The middle title depends on whether the player is playing when the actions are built.
        assertEquals(listOf(R.string.rewind, if (player.isPlaying) R.string.pause else R.string.play, R.string.fast_forward).map(app::getString), titles)
        fragment.requireActivity().enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        // setPackage limits the broadcast to this app. The PAUSE action is expected to clear
        // playWhenReady.
        app.sendBroadcast(Intent(PictureInPictureAction.PAUSE.intentAction).setPackage(app.packageName))
        idleUntil { !player.playWhenReady }
        app.sendBroadcast(Intent(PictureInPictureAction.PLAY.intentAction).setPackage(app.packageName))
        // After PLAY the list plays on, and the wait ends only when an item has ended and the
        // screen is finishing.
        idleUntil { endedItem != null && fragment.requireActivity().isFinishing }
        assertEquals(1, endedItem)
    }

    @Test
    fun onlyTheSdksControlsShowInTheController() {
        // A 60 s item stays loaded throughout while the controller is toggled.
        val view = present(wavUri(60000), MediaPlayerActivityConfiguration()).playerView as MediaPlayerView
        view.showController()
        view.hideController()
        view.showController()
        // After show, hide and show, 500 ms of looper time lets the final state settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(view.controlContainerView.isShown)
        // media3's own control groups; none of them may be visible.
        val own = listOf(androidx.media3.ui.R.id.exo_center_controls, androidx.media3.ui.R.id.exo_top_controls, androidx.media3.ui.R.id.exo_bottom_bar)
        assertEquals(emptyList<Int>(), own.filter { view.findViewById<View>(it)?.isShown == true })
    }

    @Test
    fun parametersTravelAsAKeyThroughTheParcelledIntent() {
        // These URIs are never played; only the intent's contents are checked.
        val items = listOf(MediaItem.fromUri("file:///a.wav"), MediaItem.fromUri("file:///b.wav"))
        val configuration = MediaPlayerActivityConfiguration(
            defaultPlaybackRate = 2f, screenOrientationLock = MediaPlayerActivityConfiguration.ScreenOrientationLock.Landscape
        )
        Robolectric.buildActivity(Activity::class.java).setup().get().presentMediaPlayer(items, 1, configuration)
        // The system hands the started activity a copy of the intent, unparcelled.
        val parcel = Parcel.obtain().apply { shadowOf(app).nextStartedActivity.writeToParcel(this, 0); setDataPosition(0) }
        // The intent is round-tripped through a Parcel before reading, so the check covers what
        // survives unparcelling.
        val extras = Intent.CREATOR.createFromParcel(parcel).largeExtras!!
        // Items, start index 1 and rate 2f come back as an equal Parameters value.
        assertEquals(MediaPlayerBaseFragment.Parameters(items, 1, 2f), MediaPlayerBaseFragment.Parameters.fromBundle(extras))
        assertEquals(configuration.screenOrientationLock, extras.screenOrientationLock)
    }

    @Test
    fun missingFileEndsInTheErrorDialog() {
        // A file that does not exist gives the player an error, and the dialog shows that error's
        // message.
        val player = present(Uri.fromFile(File(app.cacheDir, "missing.wav")), MediaPlayerActivityConfiguration()).player!!
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(player.error!!.message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun drmItemEndsInTheAgentsRefusalAndItsDialog() {
        // The item is marked with the DRM configuration ("app", "user"), and playback is expected
        // to end in NoAccessRightsException.
        val item = MediaItem.fromUri(wavUri(1000)).withDrmConfiguration("app", "user")
        Robolectric.buildActivity(Activity::class.java).setup().get().presentMediaPlayer(item, MediaPlayerActivityConfiguration())
        val player = open(Robolectric.buildActivity(MediaPlayerActivity::class.java, shadowOf(app).nextStartedActivity), null).player!!
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(player.error is NoAccessRightsException)
        assertEquals(app.getString(R.string.no_access_rights), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun blockedDeviceIsRefused() {
        // The bundled list blocks this build (the outside list cannot be fetched here).
        ShadowBuild.setBrand("BlueStacks")
        // The brand is set before presenting, so the guard sees it when the screen starts.
        val player = present(wavUri(1500), MediaPlayerActivityConfiguration()).player!!
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.device_rooted_or_app_player_detected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // No media item is in the player, so the refused item was never loaded.
        assertEquals(0, player.mediaItemCount)
    }

    @Test
    fun customViewClassesAreUsedAndKeptAcrossRecreation() {
        MediaPlayerActivity.setDefaultControlViewClass(PlainControlView::class.java)
        MediaPlayerActivity.setDefaultInfoViewClass(PlainInfoView::class.java)
        val view = present(wavUri(1500), MediaPlayerActivityConfiguration()).playerView as MediaPlayerView
        assertEquals(PlainControlView::class.java to PlainInfoView::class.java, view.controlView!!.javaClass to view.infoView!!.javaClass)

        // A new process starts with the built-in classes; the saved screen brings back the app's.
        val state = Bundle().also { screens.last().saveInstanceState(it).pause().stop() }
        // The defaults are reset to the classic views, so only the saved state can bring the
        // custom classes back.
        MediaPlayerActivity.setDefaultControlViewClass(MediaPlayerClassicControlView::class.java)
        MediaPlayerActivity.setDefaultInfoViewClass(MediaPlayerClassicInfoView::class.java)
        // The new screen is built from the same intent and the saved Bundle.
        val restored = open(Robolectric.buildActivity(MediaPlayerActivity::class.java, screens.last().intent), state)
        // The control view is created after setup, so it is polled for.
        idleUntil { (restored.playerView as MediaPlayerView).controlView != null }
        assertEquals(PlainControlView::class.java, (restored.playerView as MediaPlayerView).controlView!!.javaClass)
    }
}
