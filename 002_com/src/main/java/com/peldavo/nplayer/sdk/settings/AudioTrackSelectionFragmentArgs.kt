/*
 * Carries the single required `info` argument, a SettingsArgs, and moves it into and out of a
 * Bundle or a SavedStateHandle under the key "info". Writing stores it as Parcelable if the
 * SettingsArgs class implements Parcelable, otherwise as Serializable. If the class implements
 * neither, it throws UnsupportedOperationException. Reading checks the same class rule, then
 * requires that the key is present and holds a non-null value, and throws IllegalArgumentException
 * otherwise. Writers and readers must agree on the key for a round trip to work.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable

public data class AudioTrackSelectionFragmentArgs(
        public val info: SettingsArgs,
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toBundle(): Bundle {
    val result = Bundle()
    // The check is made on the declared class, not on the instance, so the chosen branch is the
    // same for every value. Parcelable wins if the class implements both interfaces.
    if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
      result.putParcelable("info", this.info as Parcelable)
    } else if (java.io.Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
      result.putSerializable("info", this.info as Serializable)
    } else {
      throw UnsupportedOperationException("${SettingsArgs::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
      // Same choice of branch as toBundle, so a handle and a bundle built from the same args hold
      // the value in the same form.
      result.set("info", this.info as Parcelable)
    } else if (java.io.Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
      result.set("info", this.info as Serializable)
    } else {
      throw UnsupportedOperationException("${SettingsArgs::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  public companion object {
    @JvmStatic
    @Suppress("DEPRECATION")
    public fun fromBundle(bundle: Bundle): AudioTrackSelectionFragmentArgs {
      // Uses this class's loader so that Parcelable values defined in this module can be
      // unmarshalled when the bundle is read.
      bundle.setClassLoader(AudioTrackSelectionFragmentArgs::class.java.classLoader)
      val __info : SettingsArgs?
      if (bundle.containsKey("info")) {
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
                Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
          // bundle.get returns an untyped value, so a value stored under "info" with another type
          // fails here with ClassCastException.
          __info = bundle.get("info") as SettingsArgs?
        } else {
          throw UnsupportedOperationException(SettingsArgs::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // Covers a key that is present but mapped to null, which is reported separately from a
        // missing key.
        if (__info == null) {
          throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value.")
        }
      } else {
        // No default exists, so a bundle without the key cannot produce args.
        throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
      }
      return AudioTrackSelectionFragmentArgs(__info)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AudioTrackSelectionFragmentArgs {
      val __info : SettingsArgs?
      if (savedStateHandle.contains("info")) {
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
                Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
          // No class loader is set here; the value is read as it sits in the handle.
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
      return AudioTrackSelectionFragmentArgs(__info)
    }
  }
}
