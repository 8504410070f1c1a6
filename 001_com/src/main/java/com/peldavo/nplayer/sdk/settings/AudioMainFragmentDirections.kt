/*
 * Provides the one typed action from the audio main screen to the track selector, wrapping a
 * SettingsArgs.
 */
package com.peldavo.nplayer.sdk.settings

import androidx.navigation.NavDirections
import playerevents.MainToAudioTrackSelectorAction

class AudioMainFragmentDirections private constructor() {
    companion object {
        fun mainToAudioTrackSelector(info: SettingsArgs): NavDirections =
                MainToAudioTrackSelectorAction(info)
    }
}
