/*
 * Carries the one required navigation argument, a SettingsArgs stored under the key "info", and
 * converts it to and from a Bundle or a SavedStateHandle. Each conversion checks at runtime
 * whether SettingsArgs is Parcelable, then Serializable, and stores it that way. If it is neither,
 * the conversion throws UnsupportedOperationException. Reading also throws
 * IllegalArgumentException when the key is absent or holds null, so a built instance always has a
 * non-null info.
 */
package com.peldavo.nplayer.sdk.settings

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable
import kotlin.jvm.JvmStatic

public data class SubtitleMainFragmentArgs(
  public val info: SettingsArgs,
) : NavArgs {
  /**
   * The casts are guarded by the class check just before them, so the warning is suppressed.
   */
  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is tested first, so a type that implements both interfaces is stored as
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
  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    // Same order and key as toBundle, so either form reads back through the matching from method.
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
    public fun fromBundle(bundle: Bundle): SubtitleMainFragmentArgs {
      // Setting the class loader lets the bundle unmarshal the app's own argument class.
      bundle.setClassLoader(SubtitleMainFragmentArgs::class.java.classLoader)
      val __info : SettingsArgs?
      if (bundle.containsKey("info")) {
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
            Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
          // bundle.get returns the value whether it was put as Parcelable or Serializable, so one
          // cast covers both cases.
          __info = bundle.get("info") as SettingsArgs?
        } else {
          throw UnsupportedOperationException(SettingsArgs::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key present with a null value is rejected, not defaulted.
        if (__info == null) {
          throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value.")
        }
      } else {
        // The argument has no default, so a bundle without "info" cannot build the args.
        throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
      }
      return SubtitleMainFragmentArgs(__info)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): SubtitleMainFragmentArgs {
      // No class loader step is needed here; the handle holds the value as stored.
      val __info : SettingsArgs?
      if (savedStateHandle.contains("info")) {
        if (Parcelable::class.java.isAssignableFrom(SettingsArgs::class.java) ||
            Serializable::class.java.isAssignableFrom(SettingsArgs::class.java)) {
          // One typed get covers both the Parcelable and the Serializable forms.
          __info = savedStateHandle.get<SettingsArgs?>("info")
        } else {
          throw UnsupportedOperationException(SettingsArgs::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__info == null) {
          // As with bundles, a stored null is rejected, keeping info non-null.
          throw IllegalArgumentException("Argument \"info\" is marked as non-null but was passed a null value")
        }
      } else {
        // A missing key fails the same way as in fromBundle.
        throw IllegalArgumentException("Required argument \"info\" is missing and does not have an android:defaultValue")
      }
      return SubtitleMainFragmentArgs(__info)
    }
  }
}
