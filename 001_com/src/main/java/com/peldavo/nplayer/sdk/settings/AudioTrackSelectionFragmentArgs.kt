/*
 * Carries the single required "info" argument of a navigation destination and converts it to and
 * from a Bundle or a SavedStateHandle, always under the key "info". The to- methods write the
 * value and the from- methods read it back, rejecting a missing or null value. The storage call is
 * chosen by testing the SettingsArgs class at run time for Parcelable or Serializable.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable

data class AudioTrackSelectionFragmentArgs(
  val info: com.peldavo.nplayer.sdk.settings.SettingsArgs
) : NavArgs {
    /**
     * SettingsArgs implements Serializable and not Parcelable, so the second branch stores it with
     * putSerializable; the test is on the class, so every instance takes the same branch.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val __result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java)) {
            __result.putParcelable("info", this.info as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java)) {
            __result.putSerializable("info", this.info as Serializable)
        } else {
            // Reached only for an argument type that is neither Parcelable nor Serializable.
            throw UnsupportedOperationException(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        return __result
    }

    /**
     * Makes the same branch choice as toBundle, but the handle stores the object itself under
     * "info".
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val __result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java)) {
            __result.set("info", this.info as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java)) {
            __result.set("info", this.info as Serializable)
        } else {
            throw UnsupportedOperationException(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        return __result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AudioTrackSelectionFragmentArgs {
            // The class loader lets the Bundle resolve the SettingsArgs class when it reads the
            // stored value back.
            bundle.classLoader = AudioTrackSelectionFragmentArgs::class.java.classLoader
            val __info : com.peldavo.nplayer.sdk.settings.SettingsArgs?
            if (bundle.containsKey("info")) {
                if (Parcelable::class.java.isAssignableFrom(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java) ||
                        Serializable::class.java.isAssignableFrom(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java)) {
                    __info = bundle.get("info") as com.peldavo.nplayer.sdk.settings.SettingsArgs?
                } else {
                    throw UnsupportedOperationException(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected here, apart from a missing key
                // below, so each case gets its own message.
                if (__info == null) {
                    throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
            }
            return AudioTrackSelectionFragmentArgs(__info)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AudioTrackSelectionFragmentArgs {
            val __info : com.peldavo.nplayer.sdk.settings.SettingsArgs?
            if (savedStateHandle.contains("info")) {
                if (Parcelable::class.java.isAssignableFrom(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java) ||
                        Serializable::class.java.isAssignableFrom(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java)) {
                    __info = savedStateHandle.get<com.peldavo.nplayer.sdk.settings.SettingsArgs?>("info")
                } else {
                    throw UnsupportedOperationException(com.peldavo.nplayer.sdk.settings.SettingsArgs::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__info == null) {
                    throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
            }
            return AudioTrackSelectionFragmentArgs(__info)
        }
    }
}
