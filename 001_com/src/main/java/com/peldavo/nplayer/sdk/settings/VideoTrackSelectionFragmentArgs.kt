/*
 * Passes one required SettingsArgs value, under the key "info", to and from a Bundle or a
 * SavedStateHandle. When writing, the code checks the SettingsArgs class itself, not the instance,
 * so the same branch runs on every call. Parcelable is tried before Serializable. When reading, it
 * checks in order that the key is present, that the type can be stored and that the value is
 * non-null, and it throws an exception at the first check that fails. The writers and readers must
 * use the same "info" key.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable

public data class VideoTrackSelectionFragmentArgs(
  public val info: SettingsArgs
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable wins when SettingsArgs implements both interfaces.
    if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
      result.putParcelable("info", this.info as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
      result.putSerializable("info", this.info as Serializable)
    } else {
      // This branch can only run if SettingsArgs implements neither interface, and then every call
      // fails in the same way.
      throw UnsupportedOperationException(SettingsArgs::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  /**
   * This follows the same type rules as toBundle, so either form can be read back with the
   * matching from-method.
   */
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
    public fun fromBundle(bundle: Bundle): VideoTrackSelectionFragmentArgs {
      // Bundle uses this class loader to rebuild the Parcelable SettingsArgs when it is read.
      bundle.setClassLoader(VideoTrackSelectionFragmentArgs::class.java.classLoader)
      val __info : SettingsArgs?
      if (bundle.containsKey("info")) {
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
            Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
          // A stored value of another type fails this cast with ClassCastException, not with the
          // null check below.
          __info = bundle.get("info") as SettingsArgs?
          if (__info == null) {
            throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value.")
          }
        } else {
          throw UnsupportedOperationException(SettingsArgs::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        // A missing key and a key holding null give two different errors.
        throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
      }
      return VideoTrackSelectionFragmentArgs(__info)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): VideoTrackSelectionFragmentArgs {
      val __info : SettingsArgs?
      if (savedStateHandle.contains("info")) {
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
            Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
          __info = savedStateHandle.get<SettingsArgs?>("info")
          if (__info == null) {
            throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value")
          }
        } else {
          throw UnsupportedOperationException(SettingsArgs::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
      }
      return VideoTrackSelectionFragmentArgs(__info)
    }
  }
}
