/*
 * Wraps the action id leading from the audio main page to the track selector in an argument-free
 * NavDirections; the private constructor leaves only the companion factory.
 */
package com.peldavo.nplayer.sdk.settings

import androidx.annotation.CheckResult
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.peldavo.nplayer.sdk.R

internal class AudioMainFragmentDirections private constructor() {
  companion object {
    @CheckResult
    public fun mainToAudioTrackSelector(): NavDirections =
        ActionOnlyNavDirections(R.id.main_to_audio_track_selector)
  }
}
