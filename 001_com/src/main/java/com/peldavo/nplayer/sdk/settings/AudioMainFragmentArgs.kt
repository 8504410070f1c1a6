/*
 * Carries the one required "info" argument of the audio main screen and converts it to and from a
 * Bundle or a SavedStateHandle under that key. Each direction picks its storage form at run time
 * by checking whether SettingsArgs is Parcelable, then Serializable, and throws if it is neither.
 * Reading also rejects a missing key or a null value, so a built instance always holds a non-null
 * info.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class AudioMainFragmentArgs(
    val info: SettingsArgs
) : NavArgs {
    /**
     * Parcelable is checked first, so a type implementing both interfaces is stored as a
     * Parcelable.
     */
    fun toBundle(): Bundle {
        val __result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
            __result.putParcelable("info", this.info as Parcelable)
        } else if (java.io.Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
            __result.putSerializable("info", this.info as java.io.Serializable)
        } else {
            throw UnsupportedOperationException(SettingsArgs::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return __result
    }

    /**
     * Uses the same order of type checks as toBundle, but stores into a fresh SavedStateHandle.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val __result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
            __result.set("info", this.info as Parcelable)
        } else if (java.io.Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
            __result.set("info", this.info as java.io.Serializable)
        } else {
            throw UnsupportedOperationException(SettingsArgs::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return __result
    }

    companion object {
        /**
         * Missing key, null value and unsupported type each end in a different exception rather
         * than a default value.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): AudioMainFragmentArgs {
            // Sets the class loader so that this module's classes can be rebuilt when the value is
            // unpacked.
            bundle.classLoader = AudioMainFragmentArgs::class.java.classLoader
            val __info : SettingsArgs?
            if (bundle.containsKey("info")) {
                if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
                        java.io.Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
                    // A value of another type stored under "info" fails this cast with a
                    // ClassCastException.
                    __info = bundle.get("info") as SettingsArgs?
                } else {
                    throw UnsupportedOperationException(SettingsArgs::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__info == null) {
                    throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
            }
            return AudioMainFragmentArgs(__info)
        }

        /**
         * Same checks as fromBundle, but without setting a class loader, since values are read
         * from the handle as they are.
         */
        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AudioMainFragmentArgs {
            val __info : SettingsArgs?
            if (savedStateHandle.contains("info")) {
                if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
                        java.io.Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
                    __info = savedStateHandle.get<SettingsArgs?>("info")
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
            return AudioMainFragmentArgs(__info)
        }
    }
}
