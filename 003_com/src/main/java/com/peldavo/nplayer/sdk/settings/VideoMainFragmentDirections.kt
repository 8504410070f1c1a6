/*
 * Wraps the main-to-video-track-selector action id in NavDirections that carry no arguments. The
 * private constructor leaves the companion factory as the only way in.
 */
package com.peldavo.nplayer.sdk.settings

import androidx.annotation.CheckResult
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.peldavo.nplayer.sdk.R

public class VideoMainFragmentDirections private constructor() {
  public companion object {
    @CheckResult
    public fun mainToVideoTrackSelector(): NavDirections =
        ActionOnlyNavDirections(R.id.main_to_video_track_selector)
  }
}
