/*
 * Navigation action to the audio track selector that carries a SettingsArgs under the key "info".
 * The argument bundle is rebuilt on every read. It stores the value as a Parcelable if
 * SettingsArgs implements Parcelable, and otherwise as a Serializable.
 */
package app.player.util

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.peldavo.nplayer.sdk.R
import com.peldavo.nplayer.sdk.settings.SettingsArgs
import java.io.Serializable

data class MainToAudioTrackSelectorDirections(
    val info: SettingsArgs
) : NavDirections {
    override val actionId: Int = R.id.main_to_audio_track_selector

    override val arguments: Bundle
        get() {
            val result = Bundle()
            // The check is on the declared class, so every instance takes the same branch, and
            // Parcelable wins when both interfaces are implemented.
            if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
                result.putParcelable("info", this.info as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
                result.putSerializable("info", this.info as Serializable)
            } else {
                // Enums are Serializable and take the branch above, so this throw is reached only
                // when SettingsArgs has neither interface.
                throw UnsupportedOperationException(SettingsArgs::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }

    override fun toString(): String = "MainToAudioTrackSelector(info=$info)"
}
