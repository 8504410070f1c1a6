/*
 * Gives a factory for the NavDirections of the main-to-track-selector action; the private
 * constructor leaves only the companion function usable.
 */
package com.peldavo.nplayer.sdk.settings

import androidx.navigation.NavDirections
import playerevents.MainToVideoTrackSelectorDirections

class VideoMainFragmentDirections private constructor() {
  companion object {
    fun mainToVideoTrackSelector(info: SettingsArgs): NavDirections = MainToVideoTrackSelectorDirections(info)
  }
}
