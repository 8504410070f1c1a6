/*
 * Exposes DRM helpers as top-level functions, compiled into a JVM class named DrmAgentKt. The Uri
 * extensions pass their work to the DrmAgent.shared singleton, so their results depend on that
 * agent's state. One private helper keeps a per-install device id in shared preferences. Another
 * maps DrmError subtypes to the SDK's public exceptions.
 */
@file:JvmName("DrmAgentKt")

package com.peldavo.nplayer.sdk

import android.content.Context
import android.net.Uri
import android.util.Log
import drm.AccessRightsExpiredError
import drm.DeviceLimitExceededError
import drm.DrmError
import drm.LicenseCheckFailedError
import drm.LicenseNotFoundError
import drm.LicenseServerConnectionFailedError
import drm.MultipleConnectionsError
import drm.NetworkError
import drm.NoAccessRightsError
import drm.NoOfflineAccessRightsError
import drm.OfflineAccessRightsExpiredError
import drm.PlaybackLimitExceededError
import drm.SessionClosedError
import drm.SessionNotFoundError
import drm.UnauthorizedError
import drm.UnexpectedError
import java.util.UUID

val NDRM_UUID: UUID = UUID.fromString("00000000-0000-0000-0000-000000000000")

fun Uri.isDrmMedia(): Boolean {
    return DrmAgent.shared.isDrmMedia(this)
}

/**
 * The getter has no backing field, so the agent is asked again on each access, and the result is
 * null whenever the agent returns null.
 */
val Uri.sessionUri: Uri?
    get() = DrmAgent.shared.getSessionUri(this)

/**
 * This is also recomputed on every read, so the URL reflects whatever token the agent holds at
 * that moment.
 */
val Uri.withAccessToken: Uri
    get() = DrmAgent.shared.urlWithAccessToken(this)

// Returns the persisted device id, creating and storing a random one on first use.
private fun getDeviceId(context: Context): String {
    // Mode 0 is private mode, and going through applicationContext makes every caller read the
    // same preference file.
    val preferences = context.applicationContext.getSharedPreferences("nplayer.drm.agent", 0)
    // A new id is created only when none is stored yet, and `also` hands back the id it just
    // saved.
    return preferences.getString("DeviceId", null) ?: UUID.randomUUID().toString().also {
        val editor = preferences.edit()
        editor.putString("DeviceId", it)
        // commit writes synchronously, so the id is persisted before it is returned.
        editor.commit()
    }
}

// Maps an internal DRM error to the SDK's public exception type.
private fun DrmError.toManagedException(): Exception {
    // This when is used as an expression with no else branch, so it must cover every DrmError
    // subtype, and any new subtype needs a branch here.
    return when (this) {
        is DeviceLimitExceededError -> DeviceLimitExceededException(detail)
        is LicenseNotFoundError -> LicenseNotFoundException(detail)
        is LicenseCheckFailedError -> LicenseCheckFailedException(detail)
        is LicenseServerConnectionFailedError -> LicenseServerConnectionFailedException(detail)
        is MultipleConnectionsError -> MultipleConnectionsException(detail)
        is NetworkError -> NetworkException(detail)
        is NoAccessRightsError -> NoAccessRightsException(detail)
        is AccessRightsExpiredError -> AccessRightsExpiredException(detail)
        is NoOfflineAccessRightsError -> NoOfflineAccessRightsException(detail)
        is OfflineAccessRightsExpiredError -> OfflineAccessRightsExpiredException(detail)
        is PlaybackLimitExceededError -> PlaybackLimitExceededException(detail)
        is SessionClosedError -> SessionClosedException(detail)
        is SessionNotFoundError -> SessionNotFoundException(detail)
        is UnauthorizedError -> UnauthorizedException(detail)
        is UnexpectedError -> {
            // Only the unexpected case is logged, and it is the only one that passes the original
            // error on as the exception's cause.
            Log.e("DrmAgent", message)
            UnexpectedException(description, this)
        }
    }
}
