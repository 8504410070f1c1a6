/*
 * Holds the one required navigation argument, info, and converts it to and from a Bundle or a
 * SavedStateHandle under the key "info". Each conversion checks at run time whether SettingsArgs
 * is Parcelable or Serializable, tries Parcelable first, and throws UnsupportedOperationException
 * if it is neither. Reading throws IllegalArgumentException when the key is absent or holds null,
 * so an instance always has a non-null info. VideoMainFragment's navArgs delegate builds its
 * instance from the fragment's arguments Bundle.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable
import kotlin.jvm.JvmStatic

public data class VideoMainFragmentArgs(
  public val info: SettingsArgs
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so a type that is both Parcelable and Serializable is stored as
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

  public fun toSavedStateHandle(): SavedStateHandle {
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

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): VideoMainFragmentArgs {
      // The class loader is set so that a Parcelable SettingsArgs can be rebuilt with this
      // module's classes.
      bundle.setClassLoader(VideoMainFragmentArgs::class.java.classLoader)
      val __info : SettingsArgs?
      if (bundle.containsKey("info")) {
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
            Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
          // bundle.get returns the value in either stored form, and the cast accepts both; a value
          // of another type under "info" would throw ClassCastException.
          __info = bundle.get("info") as SettingsArgs?
        } else {
          throw UnsupportedOperationException(SettingsArgs::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A present key holding null is rejected because info is declared non-null.
        if (__info == null) {
          throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
      }
      return VideoMainFragmentArgs(__info)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): VideoMainFragmentArgs {
      val __info : SettingsArgs?
      if (savedStateHandle.contains("info")) {
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
            Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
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
