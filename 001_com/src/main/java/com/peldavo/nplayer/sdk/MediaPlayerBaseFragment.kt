/*
 * Hosts a full-screen media player inside a fragment and drives it from a Parameters bundle. Once
 * the view exists, a MediaPlayer is requested from the context, and setupPlayer does the wiring.
 * It stores the player, applies view-level settings and calls the onPlayerCreated hook. It then
 * listens for Parameters fragment results, which load the playlist, and starts a device check
 * whose positive result stops and empties the player and blocks later loads. Lifecycle callbacks
 * pause video on pause unless picture-in-picture or background playback applies, and release the
 * player on destroy. While in picture-in-picture they forward seek and play/pause broadcasts to
 * the player.
 */
package com.peldavo.nplayer.sdk

import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.OptIn
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.extensions.*
import java.time.Duration

open class MediaPlayerBaseFragment : Fragment() {
    companion object {
        /**
         * Request key shared with the host: a caller sets a fragment result under this key, built
         * with Parameters.toBundle(), to load or reload the player.
         */
        const val PARAMETERS_KEY = "MediaPlayerBaseFragment.Parameters"

        @JvmStatic
        private fun setupPlayer(fragment: MediaPlayerBaseFragment, player: MediaPlayer) {
            // The player is assigned first so onPlayerCreated and the picture-in-picture receiver
            // can already reach it through the fragment.
            fragment.player = player

            // View settings are read once here, from whatever parameters the fragment holds at
            // this moment, which are the defaults unless a result was already applied; when no
            // MediaPlayerBaseView is in the hierarchy, playerView is null and these assignments
            // are skipped.
            fragment.playerView?.player = player
            // Example: the default 5-second timeout becomes 5000 ms; toInt keeps only the low 32
            // bits, so durations beyond Int.MAX_VALUE milliseconds do not convert faithfully.
            fragment.playerView?.controllerShowTimeoutMs =
                fragment.parameters.controllerShowTimeout.toMillis().toInt()
            fragment.playerView?.subtitleDisplayPosition =
                fragment.parameters.subtitleDisplayPosition
            fragment.playerView?.subtitleTextFractionPosition =
                fragment.parameters.subtitleTextPosition
            fragment.playerView?.subtitleTextSize =
                fragment.parameters.subtitleTextSize
            fragment.onPlayerCreated(player)

            // Parameters arrive as a fragment result under PARAMETERS_KEY. Each result replaces
            // the parameters and arguments and, unless the device check has failed, reloads the
            // playlist.
            fragment.setFragmentResultListener(PARAMETERS_KEY) { key, result ->
                restoreParameters(fragment, player, key, result)
            }

            // The guard reports through a callback, and only a true result changes any state.
            val guard = MediaPlayerGuard(fragment.requireContext())
            guard.check { rooted ->
                handleRootDetection(player, fragment, rooted)
            }
        }

        @JvmStatic
        private fun handleRootDetection(
            player: MediaPlayer,
            fragment: MediaPlayerBaseFragment,
            rooted: Boolean
        ) {
            if (rooted) {
                // Set before stopping so that any later Parameters result returns early instead of
                // reloading the playlist.
                fragment.deviceCheckFailed = true
                player.stop()
                player.clearMediaItems()
                fragment.onDeviceRootedOrAppPlayerDetected()
            }
        }

        @JvmStatic
        private fun restoreParameters(
            fragment: MediaPlayerBaseFragment,
            player: MediaPlayer,
            requestKey: String,
            bundle: Bundle
        ) {
            // The whole bundle is parsed and kept as arguments even when loading is skipped, so
            // parameters always reflects the last result received.
            val parameters = Parameters.fromBundle(bundle)
            fragment.parameters = parameters
            fragment.setArguments(bundle)

            // After a failed device check the player stays stopped and empty.
            if (fragment.deviceCheckFailed) return

            // Player settings are applied before the items so they are already in place when
            // prepare runs.
            player.defaultPlaybackRate = parameters.defaultPlaybackRate
            player.seekBackIncrement = parameters.seekBackIncrement
            player.seekForwardIncrement = parameters.seekForwardIncrement
            player.allowsPictureInPicturePlayback = parameters.allowsPictureInPicturePlayback
            player.allowsCellularAccess = parameters.allowsCellularAccess

            // Replaces the playlist, then moves to the default position of the start item, e.g.
            // index 2 with three items starts on the third item; prepare then begins loading.
            player.setMediaItems(parameters.mediaItems)
            player.seekToDefaultPosition(parameters.startMediaItemIndex)
            player.prepare()
        }

        /**
         * Depth-first search in child order: returns the view itself when it matches, otherwise
         * the first match among its descendants, or null when there is none.
         */
        private fun findPlayerView(view: View): MediaPlayerBaseView? {
            return when (view) {
                is MediaPlayerBaseView -> view
                is ViewGroup -> {
                    for (i in 0..<view.childCount) {
                        findPlayerView(view.getChildAt(i))?.let {
                            return it
                        }
                    }
                    null
                }

                else -> {
                    null
                }
            }
        }
    }

    var player: MediaPlayer? = null
        private set

    /**
     * Set only by handleRootDetection and never reset, so one failed check disables loading for
     * the rest of this fragment instance.
     */
    private var deviceCheckFailed = false

    /**
     * An empty playlist with default settings until the first Parameters result arrives.
     */
    var parameters = Parameters(listOf())
        private set

    /**
     * Recomputed on every read by searching the current view tree; null before onCreateView and
     * after the view is destroyed.
     */
    val playerView: MediaPlayerBaseView?
        get() = view?.let { findPlayerView(it) }

    open fun onPlayerCreated(player: MediaPlayer) {}

    open fun onDeviceRootedOrAppPlayerDetected() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Creates a black, match-parent player view as the fragment's root view.
        val playerView = MediaPlayerView(requireContext())
        playerView.setBackgroundColor(Color.BLACK)
        playerView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return playerView
    }

    @OptIn(UnstableApi::class)
    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When the context is null no player is requested; otherwise setupPlayer runs in the
        // callback with the player it is given.
        context?.getMediaPlayer { player -> setupPlayer(this, player) }
    }

    @CallSuper
    override fun onPause() {
        super.onPause()

        // The SDK check comes first so isInPictureInPictureMode is only called on API 26 and
        // later; in picture-in-picture, playback keeps going.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && requireActivity().isInPictureInPictureMode) {
            // Nothing to do
        } else if (!parameters.allowsBackgroundPlayback) {
            val player = player ?: return
            // Only content with video tracks is paused, so audio-only playback continues; a
            // missing player or a null track list leaves playback untouched.
            val videoTracks = player.videoTracks ?: return

            if (videoTracks.isNotEmpty()) {
                player.pause()
            }
        }
    }

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()

        // Stop, clear and release run in that order; after release the player field still holds
        // the released instance.
        player?.stop()
        player?.clearMediaItems()
        player?.release()
    }

    @SuppressLint("NewApi")
    @CallSuper
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // CREATED means the fragment is stopped or not yet started; a mode change in that state
        // finishes the activity.
        if (lifecycle.currentState == Lifecycle.State.CREATED) {
            activity?.finish()
        }

        if (isInPictureInPictureMode) {
            // The receiver is registered on entering picture-in-picture and unregistered on
            // leaving it, so the two calls must stay paired; RECEIVER_NOT_EXPORTED keeps
            // broadcasts from other apps out.
            val filter = IntentFilter()
            filter.addAction("SEEK_BACK")
            filter.addAction("PAUSE")
            filter.addAction("PLAY")
            filter.addAction("SEEK_FORWARD")
            ContextCompat.registerReceiver(
                requireContext(),
                pictureInPictureReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireContext().unregisterReceiver(pictureInPictureReceiver)
        }
    }

    /**
     * Maps the four action strings registered in the filter to player calls; the strings must
     * match in both places, and any other action is ignored.
     */
    private val pictureInPictureReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val player = player ?: return
            val action = intent?.action ?: return

            // Seeks use a fixed 10 seconds here rather than the seek increments held in
            // parameters.
            when (action) {
                "SEEK_FORWARD" -> player.seekForward(Duration.ofSeconds(10))
                "SEEK_BACK" -> player.seekBack(Duration.ofSeconds(10))
                "PAUSE" -> {
                    player.pause()
                    // After pausing, the picture-in-picture actions are rebuilt from the player so
                    // the window offers controls for its new state.
                    this@MediaPlayerBaseFragment.player?.let { player ->
                        requireActivity().setPictureInPictureParams(
                            PictureInPictureParams.Builder()
                                .setActions(player.pictureInPictureActions(requireActivity()))
                                .build()
                        )
                    }
                }

                "PLAY" -> {
                    player.play()
                    // The same rebuild as for PAUSE, done after playback has started.
                    this@MediaPlayerBaseFragment.player?.let { player ->
                        requireActivity().setPictureInPictureParams(
                            PictureInPictureParams.Builder()
                                .setActions(player.pictureInPictureActions(requireActivity()))
                                .build()
                        )
                    }
                }
            }

        }
    }

    /**
     * Every field except mediaItems has a default; subtitleTextPosition is applied to the view as
     * subtitleTextFractionPosition.
     */
    data class Parameters(
        val mediaItems: List<MediaItem>,
        val startMediaItemIndex: Int = 0,
        val defaultPlaybackRate: Float = 1.0F,
        val seekBackIncrement: Duration = Duration.ofSeconds(10),
        val seekForwardIncrement: Duration = Duration.ofSeconds(10),
        val allowsCellularAccess: Boolean = true,
        val allowsBackgroundPlayback: Boolean = false,
        val allowsPictureInPicturePlayback: Boolean = true,
        val controllerShowTimeout: Duration = Duration.ofSeconds(5),
        val subtitleDisplayPosition: SubtitleDisplayPosition = SubtitleDisplayPosition.OnVideo,
        val subtitleTextPosition: Float = 1.0F,
        val subtitleTextSize: SubtitleTextSize = SubtitleTextSize.Pixel(32.0F),
        val extras: Bundle? = null
    ) {
        /**
         * Writes each field through Bundle extension properties; extras go under the key "extras"
         * only when they are non-null.
         */
        fun toBundle(): Bundle {
            val bundle = Bundle()
            bundle.mediaItems = mediaItems
            bundle.startMediaItemIndex = startMediaItemIndex
            bundle.defaultPlaybackRate = defaultPlaybackRate
            bundle.seekBackIncrement = seekBackIncrement
            bundle.seekForwardIncrement = seekForwardIncrement
            bundle.allowsCellularAccess = allowsCellularAccess
            bundle.allowsBackgroundPlayback = allowsBackgroundPlayback
            bundle.allowsPictureInPicturePlayback = allowsPictureInPicturePlayback
            bundle.controllerShowTimeout = controllerShowTimeout
            bundle.subtitleDisplayPosition = subtitleDisplayPosition
            bundle.subtitleTextPosition = subtitleTextPosition
            bundle.subtitleTextSize = subtitleTextSize
            extras?.let { extras ->
                bundle.putBundle("extras", extras)
            }

            return bundle
        }

        companion object {
            @JvmStatic
            fun fromBundle(bundle: Bundle): Parameters {
                val mediaItems = bundle.mediaItems
                val startIndex = bundle.startMediaItemIndex
                val defaultPlaybackRate = bundle.defaultPlaybackRate
                val seekBackIncrement = bundle.seekBackIncrement
                val seekForwardIncrement = bundle.seekForwardIncrement
                val allowsCellularAccess = bundle.allowsCellularAccess
                val allowsBackgroundPlayback = bundle.allowsBackgroundPlayback
                val allowsPictureInPicturePlayback = bundle.allowsPictureInPicturePlayback
                val controllerShowTimeout = bundle.controllerShowTimeout
                val subtitleDisplayPosition = bundle.subtitleDisplayPosition
                val subtitleTextPosition = bundle.subtitleTextPosition
                val subtitleTextSize = bundle.subtitleTextSize
                val extras = bundle.getBundle("extras")

                return Parameters(
                    mediaItems = mediaItems,
                    startMediaItemIndex = startIndex,
                    defaultPlaybackRate = defaultPlaybackRate,
                    seekBackIncrement = seekBackIncrement,
                    seekForwardIncrement = seekForwardIncrement,
                    allowsCellularAccess = allowsCellularAccess,
                    allowsBackgroundPlayback = allowsBackgroundPlayback,
                    allowsPictureInPicturePlayback = allowsPictureInPicturePlayback,
                    controllerShowTimeout = controllerShowTimeout,
                    subtitleDisplayPosition = subtitleDisplayPosition,
                    subtitleTextPosition = subtitleTextPosition,
                    subtitleTextSize = subtitleTextSize,
                    extras = extras
                )
            }
        }
    }
}
