/*
 * Supplies the NavDirections for the main-to-track-selector action from a SettingsArgs; the
 * private constructor leaves only the companion to use.
 */
package com.peldavo.nplayer.sdk.settings

import androidx.navigation.NavDirections
import app.player.util.MainToVideoTrackSelectorDirections

public class VideoMainFragmentDirections private constructor() {
  public companion object {
    public fun mainToVideoTrackSelector(info: SettingsArgs): NavDirections =
        MainToVideoTrackSelectorDirections(info)
  }
}
