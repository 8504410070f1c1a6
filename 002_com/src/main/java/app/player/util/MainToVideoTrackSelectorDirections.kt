/*
 * Navigation action to the video track selector that passes one SettingsArgs under the key "info".
 * A new bundle is built on each read of arguments, with the value stored as a Parcelable when
 * possible and otherwise as a Serializable.
 */
package app.player.util

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.settings.SettingsArgs
import java.io.Serializable

data class MainToVideoTrackSelectorDirections(
    val info: SettingsArgs
) : NavDirections {
    override val actionId: Int = R.id.main_to_video_track_selector

    override val arguments: Bundle
        get() {
            val result = Bundle()
            // The test uses SettingsArgs' declared class rather than the runtime instance, and
            // Parcelable is preferred when both interfaces apply.
            if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
                result.putParcelable("info", this.info as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
                result.putSerializable("info", this.info as Serializable)
            } else {
                // An enum SettingsArgs would already match Serializable, so this throw occurs only
                // when neither interface is implemented.
                throw UnsupportedOperationException(SettingsArgs::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }

    override fun toString(): String = "MainToVideoTrackSelector(info=$info)"
}
