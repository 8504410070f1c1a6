/*
 * Carries the single required "info" SettingsArgs argument for the audio main screen and converts
 * it to and from a Bundle or a SavedStateHandle. Each direction decides at runtime whether
 * SettingsArgs is Parcelable, which is preferred, or Serializable, and throws
 * UnsupportedOperationException otherwise. All four methods therefore agree on how the value is
 * stored under the "info" key.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable

data class AudioMainFragmentArgs(
    val info: SettingsArgs
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tested first, so a class implementing both is stored as Parcelable.
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
            result.putParcelable("info", this.info as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
            result.putSerializable("info", this.info as Serializable)
        } else {
            throw UnsupportedOperationException(SettingsArgs::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    /**
     * Mirrors toBundle but targets a SavedStateHandle.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
            result.set("info", this.info as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
            result.set("info", this.info as Serializable)
        } else {
            throw UnsupportedOperationException(SettingsArgs::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): com.peldavo.nplayer.sdk.settings.AudioMainFragmentArgs {
            // Sets this class's loader on the bundle so the custom SettingsArgs class can be
            // resolved when the value is unmarshalled.
            bundle.setClassLoader(com.peldavo.nplayer.sdk.settings.AudioMainFragmentArgs::class.java.classLoader)
            val __info : com.peldavo.nplayer.sdk.settings.SettingsArgs?
            if (bundle.containsKey("info")) {
                if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
                        Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
                    // Either storage form is read with get and cast; a stored value of another
                    // type would fail this cast with ClassCastException.
                    __info = bundle.get("info") as com.peldavo.nplayer.sdk.settings.SettingsArgs?
                } else {
                    throw UnsupportedOperationException(SettingsArgs::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A present key holding null is rejected, because info is non-null in the
                // constructor.
                if (__info == null) {
                    throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value.")
                }
            } else {
                // No default exists, so a missing key is an error rather than a fallback value.
                throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
            }
            return com.peldavo.nplayer.sdk.settings.AudioMainFragmentArgs(__info)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): com.peldavo.nplayer.sdk.settings.AudioMainFragmentArgs {
            val __info : com.peldavo.nplayer.sdk.settings.SettingsArgs?
            if (savedStateHandle.contains("info")) {
                if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
                        Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
                    __info = savedStateHandle.get<com.peldavo.nplayer.sdk.settings.SettingsArgs?>("info")
                } else {
                    throw UnsupportedOperationException(SettingsArgs::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__info == null) {
                    throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
            }
            return com.peldavo.nplayer.sdk.settings.AudioMainFragmentArgs(__info)
        }
    }
}
