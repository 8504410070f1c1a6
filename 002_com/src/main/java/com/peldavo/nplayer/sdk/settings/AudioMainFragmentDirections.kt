/*
 * Provides a factory for the navigation action from the audio main screen to the audio track
 * selector.
 */
package com.peldavo.nplayer.sdk.settings

import androidx.navigation.NavDirections
import app.player.util.MainToAudioTrackSelectorDirections

class AudioMainFragmentDirections private constructor() {
  companion object {
    fun mainToAudioTrackSelector(info: SettingsArgs): NavDirections =
        MainToAudioTrackSelectorDirections(info)
  }
}
