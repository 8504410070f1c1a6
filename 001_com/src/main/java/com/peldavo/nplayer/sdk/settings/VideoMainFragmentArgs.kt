/*
 * Holds the one required navigation argument "info" and converts it to and from a Bundle or a
 * SavedStateHandle under that key. Every conversion checks at runtime whether SettingsArgs is
 * Parcelable or Serializable and stores or reads it that way, throwing
 * UnsupportedOperationException if it is neither. Reading throws IllegalArgumentException when the
 * key is missing or its value is null, because the argument has no default.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable

data class VideoMainFragmentArgs(
  val info: SettingsArgs
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is tested first, so a SettingsArgs implementing both interfaces is stored as
    // Parcelable.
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

  @Suppress("CAST_NEVER_SUCCEEDS")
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
    fun fromBundle(bundle: Bundle): VideoMainFragmentArgs {
      // Uses this class's loader so SettingsArgs can be rebuilt from a Parcelable or Serializable
      // entry.
      bundle.setClassLoader(VideoMainFragmentArgs::class.java.classLoader)
      val __info : SettingsArgs?
      if (bundle.containsKey("info")) {
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
            Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
          // Accepts whichever form was stored, but the cast throws ClassCastException if the key
          // holds some other type.
          __info = bundle.get("info") as SettingsArgs?
        } else {
          throw UnsupportedOperationException(SettingsArgs::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but holds null is rejected, just like a missing key.
        if (__info == null) {
          throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
      }
      return VideoMainFragmentArgs(__info)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): VideoMainFragmentArgs {
      val __info : SettingsArgs?
      if (savedStateHandle.contains("info")) {
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
            Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
          // Unlike fromBundle, no class loader is set; the value is read straight from the handle.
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
      return VideoMainFragmentArgs(__info)
    }
  }
}
