/*
 * Hosts a media player inside a fragment and wires it to the Android lifecycle. onViewCreated asks
 * the context for a player asynchronously, and attachPlayer binds it to the view, reports it to
 * subclasses and starts listening for a Parameters fragment result. Each result is applied to the
 * view and the player, and then the media is prepared. Two broadcast receivers are registered in
 * onCreate and unregistered in onDestroy; one finishes the activity on a stop key and one turns
 * picture-in-picture actions into player calls. The companion flag pauseAtEndOfMediaItems is
 * shared by all instances and is kept across recreation through the saved state.
 */
package com.peldavo.nplayer.sdk

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.OptIn
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import com.peldavo.nplayer.sdk.extensions.allowsBackgroundPlayback
import com.peldavo.nplayer.sdk.extensions.allowsCellularAccess
import com.peldavo.nplayer.sdk.extensions.allowsPictureInPicturePlayback
import com.peldavo.nplayer.sdk.extensions.controllerShowTimeout
import com.peldavo.nplayer.sdk.extensions.defaultPlaybackRate
import com.peldavo.nplayer.sdk.extensions.getMediaPlayer
import com.peldavo.nplayer.sdk.extensions.isSubtitleBackgroundVisible
import com.peldavo.nplayer.sdk.extensions.mediaItems
import com.peldavo.nplayer.sdk.extensions.pauseAtEndOfMediaItems
import com.peldavo.nplayer.sdk.extensions.seekBackIncrement
import com.peldavo.nplayer.sdk.extensions.seekForwardIncrement
import com.peldavo.nplayer.sdk.extensions.startMediaItemIndex
import com.peldavo.nplayer.sdk.extensions.subtitleDisplayPosition
import com.peldavo.nplayer.sdk.extensions.subtitlePaddingLeft
import com.peldavo.nplayer.sdk.extensions.subtitlePaddingRight
import com.peldavo.nplayer.sdk.extensions.subtitleTextColor
import com.peldavo.nplayer.sdk.extensions.subtitleTextPosition
import com.peldavo.nplayer.sdk.extensions.subtitleTextSize
import com.peldavo.nplayer.sdk.extensions.videoTracks
import java.time.Duration

/**
 * The base class of nPlayer SDK
 *
 * 1) The player is obtained when the view is created, after that [onPlayerCreated] is invoked
 * 2) Override [onDeviceRootedOrAppPlayerDetected] if you want to be notified if the device
 *    check fails; playback is stopped in that case
 *
 * This class also handles some lifecycle events:
 *
 * 1) Applies the [Parameters] delivered as a fragment result under [PARAMETERS_KEY]
 * 2) Pauses video playback on activity backgrounding (Video+Audio only) if
 *    [MediaPlayerBaseFragment.Parameters.allowsBackgroundPlayback] is `false`. This behavior is
 *    skipped while the activity is in picture-in-picture mode
 * 3) Registers a broadcast receiver that finishes the activity on a media stop key event
 * 4) Casts picture-in-picture action events to playback control events if activity is in
 *    picture-in-picture mode
 * 5) Finishes the activity when picture-in-picture mode changes while the fragment is in the
 *    [androidx.lifecycle.Lifecycle.State.CREATED] state. This state is used to
 *    handle the swipe-to-finish gesture while in picture-in-picture mode
 *
 */
open class MediaPlayerBaseFragment : Fragment ()
{
  /**
   * Holds an empty media list until the first Parameters result arrives. After that it is replaced
   * only by setParametersHandler, and onPause reads allowsBackgroundPlayback from it.
   */
  var parameters: Parameters = Parameters (emptyList ())
    private set

  /**
   * Searched again on every read, so it is null before onCreateView, after the view is destroyed,
   * or when the hierarchy holds no MediaPlayerBaseView.
   */
  val playerView: MediaPlayerBaseView?
    get() = view?.let { findPlayerView (it) }

  /**
   * Set only by attachPlayer and cleared in onDestroy. Its being non-null is what makes
   * onViewCreated rebind the existing player instead of requesting another.
   */
  var player: MediaPlayer? = null
    private set

  private var deviceCheckFailed = false

  private val mediaButtonEventReceiver = object: BroadcastReceiver ()
  {
    override fun onReceive (context: Context?, intent: Intent)
    {
      // From TIRAMISU on, the typed getParcelableExtra overload is used; older levels fall back to
      // the untyped form.
      val mediaEvent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
        intent.getParcelableExtra (Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
      else intent.getParcelableExtra<KeyEvent> (Intent.EXTRA_KEY_EVENT)

      // Only KEYCODE_MEDIA_STOP acts; every other key, or a missing extra, is ignored.
      if (mediaEvent?.keyCode == KeyEvent.KEYCODE_MEDIA_STOP)
        activity?.finish ()
    }
  }

  @RequiresApi (Build.VERSION_CODES.O)
  private val pictureInPictureReceiver = object: BroadcastReceiver ()
  {
    override fun onReceive (context: Context?, intent: Intent?)
    {
      val activity = activity ?: return
      val player = player ?: return

      // Actions are ignored unless the fragment is attached and the activity is actually in
      // picture-in-picture, so a stray broadcast cannot move playback.
      if (!isAdded || !activity.isInPictureInPictureMode) return

      when (intent?.action)
      {
        PictureInPictureAction.SEEK_BACK.intentAction -> player.seekBack ()
        PictureInPictureAction.PAUSE.intentAction ->
        {
          player.pause ()
          // Play and pause change which PiP button should show, so the action set is rebuilt;
          // seeks leave it unchanged and skip this.
          updateButtons (activity, player)
        }
        PictureInPictureAction.PLAY.intentAction ->
        {
          player.play ()
          updateButtons (activity, player)
        }
        PictureInPictureAction.SEEK_FORWARD.intentAction -> player.seekForward ()
      }
    }
  }

  override fun onCreate (savedInstanceState: Bundle?)
  {
    super.onCreate (savedInstanceState)

    // Registered with RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not reach it; the
    // matching unregister happens in onDestroy.
    ContextCompat.registerReceiver (requireContext (), mediaButtonEventReceiver,
      IntentFilter ("com.peldavo.nplayer.sdk.ACTION_MEDIA_BUTTON_EVENT"),
      ContextCompat.RECEIVER_NOT_EXPORTED)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      val intentFilter = IntentFilter ()
      // The filter accepts every PictureInPictureAction, so adding an enum entry needs a matching
      // branch in the receiver's when.
      PictureInPictureAction.entries.forEach {
        intentFilter.addAction (it.intentAction)
      }

      ContextCompat.registerReceiver (requireContext (), pictureInPictureReceiver, intentFilter,
        ContextCompat.RECEIVER_NOT_EXPORTED)
    }
  }

  override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?): View
  {
    // The root is a black, full-size MediaPlayerView; playerView searches this root, so a subclass
    // that returns another layout must still include a MediaPlayerBaseView.
    return MediaPlayerView (requireContext ()).apply {
      setBackgroundColor (Color.BLACK)
      layoutParams = ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT)
    }
  }

  @OptIn (UnstableApi::class)
  @CallSuper
  override fun onViewCreated (view: View, savedInstanceState: Bundle?)
  {
    // When the view is recreated while the fragment lives on, the player already exists and only
    // needs binding to the new view.
    player?.apply {
      playerView?.player = this
    } ?: run {
      // getMediaPlayer delivers the player through a callback, so attachPlayer may run after the
      // fragment has moved on or been destroyed.
      context?.let { context ->
        context.getMediaPlayer {
          attachPlayer (context, this)
        }
      }
    }
  }

  /**
   * Is used to pause the media while VIDEO is playing, for audio files activity do nothing
   */
  @CallSuper
  override fun onPause ()
  {
    super.onPause ()

    when {
      // In picture-in-picture the activity is paused but still visible, so playback goes on.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        requireActivity ().isInPictureInPictureMode -> {
        // Nothing to do
      }
      !parameters.allowsBackgroundPlayback -> {
        // Only media with video tracks is paused; audio-only media keeps playing when background
        // playback is not allowed.
        player?.videoTracks?.apply {
          if (isEmpty ()) return@apply

          player?.pause ()
        }
      }
    }
  }

  @CallSuper
  override fun onDestroy ()
  {
    super.onDestroy ()

    // Both receivers go through the logging helper, so a failed unregister is written to the log
    // rather than thrown out of onDestroy.
    unregisterReceiverSafely (mediaButtonEventReceiver)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      unregisterReceiverSafely (pictureInPictureReceiver)

    // The player is stopped, emptied and released, then dropped. After this the lifecycle is
    // DESTROYED, so attachPlayer releases any player that arrives late.
    player?.apply {
      stop ()
      clearMediaItems ()
      release ()
    }
    player = null
  }

  override fun onSaveInstanceState (outState: Bundle)
  {
    super.onSaveInstanceState (outState)
    // The companion flag is saved with the fragment's state so that a recreated fragment can
    // restore it.
    outState.putBoolean ("PauseAtEndOfMediaItems", pauseAtEndOfMediaItems)
  }

  override fun onViewStateRestored (savedInstanceState: Bundle?)
  {
    super.onViewStateRestored (savedInstanceState)
    // With no saved state (a first creation) the shared flag is reset to false, which overwrites
    // any value another instance set.
    pauseAtEndOfMediaItems = savedInstanceState?.getBoolean ("PauseAtEndOfMediaItems")
      ?: false
  }

  @CallSuper
  override fun onPictureInPictureModeChanged (isInPictureInPictureMode: Boolean)
  {
    // CREATED here means the fragment has been stopped, so a PiP mode change in that state
    // finishes the activity instead of leaving it in the background.
    when (lifecycle.currentState)
    {
      Lifecycle.State.CREATED -> {
        activity?.finish ()
      }
      else -> {}
    }
  }

  /**
   * Runs after the guard has stopped and emptied the player; the default does nothing.
   */
  open fun onDeviceRootedOrAppPlayerDetected ()
  {}

  /**
   * Override this function to receive an instance of the MediaPlayer
   *
   * @param[player] [MediaPlayer] instance that was attached to this fragment
   */
  open fun onPlayerCreated (player: MediaPlayer)
  {}

  /**
   * Searches the view hierarchy depth-first for the first [MediaPlayerBaseView]
   */
  private fun findPlayerView (view: View): MediaPlayerBaseView?
  {
    if (view is MediaPlayerBaseView) return view

    if (view is ViewGroup)
    {
      for (index in 0 until view.childCount)
      {
        val player = findPlayerView (view.getChildAt (index))
        // The first match wins, so later siblings and their subtrees are never searched.
        player?.let { return it }
      }
    }

    return null
  }

  @RequiresApi (Build.VERSION_CODES.O)
  private fun updateButtons (activity: Activity, player: MediaPlayer)
  {
    // The actions come from player.pictureInPictureActions and replace the activity's whole PiP
    // parameter set.
    activity.setPictureInPictureParams (PictureInPictureParams.Builder ()
      .setActions (player.pictureInPictureActions (activity))
      .build ())
  }

  /**
   * Attempts to unregister broadcast receiver and logs any exception instead of throwing it
   *
   * @param[receiver] [BroadcastReceiver] instance that need to be unregistered
   */
  private fun unregisterReceiverSafely (receiver: BroadcastReceiver)
  {
    // runCatching covers both a context that is no longer available and a receiver that was never
    // registered.
    runCatching {
      requireContext ().unregisterReceiver (receiver)
    }.onFailure {
      Log.w ("MediaPlayerBaseFragment", "unregisterReceiver($receiver) failed", it)
    }
  }

  private fun attachPlayer (context: Context, player: MediaPlayer)
  {
    // A player that arrives after destruction, or while one is already attached, is released at
    // once. For example, two view creations before the first callback lead to two requests, and
    // the second player is discarded.
    if (lifecycle.currentState == Lifecycle.State.DESTROYED || this.player != null)
    {
      player.release ()
      return
    }

    this.player = player
    playerView?.player = player
    // Subclasses are told before parameters are applied or the guard runs, so the player may still
    // have no media at that point.
    onPlayerCreated (player)

    setParametersHandler (player)

    val guard = MediaPlayerGuard (context)
    // When the check reports includeOverlay as true, the player is stopped and emptied before the
    // subclass hook runs; when it reports false, nothing happens.
    guard.check { includeOverlay ->
      if (!includeOverlay) return@check

      deviceCheckFailed = true
      player.apply {
        stop ()
        clearMediaItems ()
      }
      onDeviceRootedOrAppPlayerDetected ()
    }
  }

  /**
   * Applies the [Parameters] delivered as a fragment result under [PARAMETERS_KEY]
   */
  private fun setParametersHandler (player: MediaPlayer)
  {
    // The listener is set once per attached player; FragmentManager holds a result that was set
    // earlier and delivers it once the listener is present, and each later result replaces the one
    // before it.
    setFragmentResultListener (PARAMETERS_KEY) { _, bundle ->
      parameters = Parameters.fromBundle (bundle)

      playerView?.apply {
        // The timeout becomes milliseconds for the view; for example, the 5-second default gives
        // 5000.
        controllerShowTimeoutMs = parameters.controllerShowTimeout.toMillis().toInt()
        subtitleDisplayPosition = parameters.subtitleDisplayPosition
        subtitleTextFractionPosition = parameters.subtitleTextPosition
        subtitleTextSize = parameters.subtitleTextSize
        subtitleTextColor = parameters.subtitleTextColor
        isSubtitleBackgroundVisible = parameters.isSubtitleBackgroundVisible
        subtitlePaddingLeft = parameters.subtitlePaddingLeft
        subtitlePaddingRight = parameters.subtitlePaddingRight
      }

      // The value goes to the process-wide companion flag, not to this instance, so every instance
      // reads the most recent setting.
      pauseAtEndOfMediaItems = parameters.pauseAtEndOfMediaItems

      if (deviceCheckFailed) return@setFragmentResultListener

      player.apply {
        defaultPlaybackRate = parameters.defaultPlaybackRate

        seekBackIncrement = parameters.seekBackIncrement
        seekForwardIncrement = parameters.seekForwardIncrement

        allowsPictureInPicturePlayback = parameters.allowsPictureInPicturePlayback
        allowsCellularAccess = parameters.allowsCellularAccess

        // The media list is replaced, then the start item's default position is chosen, and only
        // then is the player prepared; the whole sequence runs again on each new result unless
        // the device check has failed.
        setMediaItems (parameters.mediaItems)

        seekToDefaultPosition (parameters.startMediaItemIndex)
        prepare ()
      }
    }
  }

  /**
   * Only mediaItems is required; every other setting has a default and is carried through a Bundle
   * by toBundle and fromBundle.
   */
  data class Parameters (
    val mediaItems: List<MediaItem>,
    val startMediaItemIndex: Int = 0,
    val defaultPlaybackRate: Float = 1f,
    val pauseAtEndOfMediaItems: Boolean = false,
    val seekBackIncrement: Duration = Duration.ofSeconds (10),
    val seekForwardIncrement: Duration = Duration.ofSeconds (10),
    val allowsCellularAccess: Boolean = true,
    val allowsBackgroundPlayback: Boolean = false,
    val allowsPictureInPicturePlayback: Boolean = true,
    val controllerShowTimeout: Duration = Duration.ofSeconds (5),
    val subtitleDisplayPosition: SubtitleDisplayPosition  = SubtitleDisplayPosition.OnVideo,
    val subtitleTextPosition: Float = 1f,
    val subtitleTextSize: SubtitleTextSize = SubtitleTextSize.Pixel (32f),
    val subtitleTextColor: SubtitleTextColor = SubtitleTextColor.DEFAULT,
    val isSubtitleBackgroundVisible: Boolean = false,
    val subtitlePaddingLeft: Float = 0f,
    val subtitlePaddingRight: Float = 0f,
    val extras: Bundle? = null,
  )
  {
    fun toBundle (): Bundle = Bundle ().also { bundle ->
      bundle.mediaItems = mediaItems
      bundle.startMediaItemIndex = startMediaItemIndex
      bundle.defaultPlaybackRate = defaultPlaybackRate
      bundle.pauseAtEndOfMediaItems = pauseAtEndOfMediaItems
      bundle.seekBackIncrement = seekBackIncrement
      bundle.seekForwardIncrement = seekForwardIncrement
      bundle.allowsCellularAccess = allowsCellularAccess
      bundle.allowsBackgroundPlayback = allowsBackgroundPlayback
      bundle.allowsPictureInPicturePlayback = allowsPictureInPicturePlayback
      bundle.controllerShowTimeout = controllerShowTimeout
      bundle.subtitleDisplayPosition = subtitleDisplayPosition
      bundle.subtitleTextPosition = subtitleTextPosition
      bundle.subtitleTextSize = subtitleTextSize
      bundle.subtitleTextColor = subtitleTextColor
      bundle.isSubtitleBackgroundVisible = isSubtitleBackgroundVisible
      bundle.subtitlePaddingLeft = subtitlePaddingLeft
      bundle.subtitlePaddingRight = subtitlePaddingRight
      // extras is written under the "extras" key only when it is non-null; because getBundle
      // returns null for a missing key, null survives a round trip.
      extras?.let { bundle.putBundle ("extras", it) }
    }

    companion object
    {
      @JvmStatic
      fun fromBundle (bundle: Bundle): Parameters
      {
        // Each field is read through the same extension property that toBundle uses to write it,
        // so the two lists must stay in step.
        val mediaItems = bundle.mediaItems
        val startMediaItemIndex = bundle.startMediaItemIndex
        val defaultPlaybackRate = bundle.defaultPlaybackRate
        val isPauseAtEndOfTitle = bundle.pauseAtEndOfMediaItems
        val seekBackIncrement = bundle.seekBackIncrement
        val seekForwardIncrement = bundle.seekForwardIncrement
        val isAllowsCellularAccess = bundle.allowsCellularAccess
        val isAllowsBackgroundPlayback = bundle.allowsBackgroundPlayback
        val isAllowsPictureInPicturePlayback = bundle.allowsPictureInPicturePlayback
        val controllerShowTimeout = bundle.controllerShowTimeout
        val subtitleDisplayPosition = bundle.subtitleDisplayPosition
        val subtitleTextPosition = bundle.subtitleTextPosition
        val subtitleSize = bundle.subtitleTextSize
        val subtitleColor = bundle.subtitleTextColor
        val isSubtitleBackgroundVisible = bundle.isSubtitleBackgroundVisible
        val subtitlePaddingLeft = bundle.subtitlePaddingLeft
        val subtitlePaddingRight = bundle.subtitlePaddingRight
        val extras = bundle.getBundle ("extras")

        // The arguments are positional, so their order must match the constructor's parameter
        // order exactly.
        return Parameters (
          mediaItems,
          startMediaItemIndex,
          defaultPlaybackRate,
          isPauseAtEndOfTitle,
          seekBackIncrement,
          seekForwardIncrement,
          isAllowsCellularAccess,
          isAllowsBackgroundPlayback,
          isAllowsPictureInPicturePlayback,
          controllerShowTimeout,
          subtitleDisplayPosition,
          subtitleTextPosition,
          subtitleSize,
          subtitleColor,
          isSubtitleBackgroundVisible,
          subtitlePaddingLeft,
          subtitlePaddingRight,
          extras,
        )
      }
    }
  }

  companion object
  {
    // The fragment result key that callers use to send a Parameters bundle to this fragment.
    const val PARAMETERS_KEY = "MediaPlayerBaseFragment.Parameters"

    // Shared by every instance in the process; it is written by the parameters handler and by
    // state restore.
    internal var pauseAtEndOfMediaItems = false
  }
}
