/*
 * Wraps the player view so it can be passed as a navigation argument.
 */
package com.peldavo.nplayer.sdk.settings

import androidx.media3.ui.PlayerView
import java.io.Serializable

class SettingsArgs(@Transient val playerView : PlayerView) : Serializable
