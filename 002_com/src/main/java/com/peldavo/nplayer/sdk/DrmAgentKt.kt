/*
 * Bridges Uri values and DRM agent errors to the SDK's public surface. The Uri extension
 * properties delegate to the shared DrmAgent each time they are read. getDeviceId keeps a random
 * id in private shared preferences so it stays the same across launches until app data is cleared.
 * toManagedException turns each DrmError subtype into the matching SDK exception.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.net.Uri
import android.util.Log
import drm.AccessRightsExpiredError
import drm.DeviceLimitExceededError
import drm.DrmError
import drm.LicenseCheckFailedError
import drm.LicenseNotFoundError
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

/**
 * Nothing is cached on the Uri, so each read asks DrmAgent.shared again.
 */
val Uri.isDrmMedia: Boolean
    get() = DrmAgent.shared.isDrmMedia(this)

val Uri.sessionUri: Uri?
    get() = DrmAgent.shared.getSessionUri(this)

val Uri.withAccessToken: Uri
    get() = DrmAgent.shared.urlWithAccessToken(this)

/** Returns the stored device id, creating and persisting a random one on first use. */
private fun getDeviceId(context: Context): String {
    // The preferences name and key must stay unchanged, or every device would be handed a fresh
    // id.
    val preferences = context.applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE)
    val key = "DeviceId"
    var deviceId = preferences.getString(key, null)
    // Only on first use, or after the preferences were cleared, is a new UUID generated.
    if (deviceId == null) {
        deviceId = UUID.randomUUID().toString()
        // commit writes synchronously, so the id is stored before it is returned.
        preferences.edit().putString(key, deviceId).commit()
    }
    return deviceId
}

/** Maps a DRM agent error to the SDK's public exception type. */
private fun toManagedException(error: DrmError): Exception {
    // This when is an expression without else, so it compiles only while every DrmError subtype
    // has a branch; a new subtype needs a branch here.
    return when (error) {
        is DeviceLimitExceededError -> DeviceLimitExceededException(error.detail)
        is LicenseNotFoundError -> LicenseNotFoundException(error.detail)
        is LicenseCheckFailedError -> LicenseCheckFailedException(error.detail)
        is MultipleConnectionsError -> MultipleConnectionsException(error.detail)
        is NetworkError -> NetworkException(error.detail)
        is NoAccessRightsError -> NoAccessRightsException(error.detail)
        is AccessRightsExpiredError -> AccessRightsExpiredException(error.detail)
        is NoOfflineAccessRightsError -> NoOfflineAccessRightsException(error.detail)
        is OfflineAccessRightsExpiredError -> OfflineAccessRightsExpiredException(error.detail)
        is PlaybackLimitExceededError -> PlaybackLimitExceededException(error.detail)
        is SessionClosedError -> SessionClosedException(error.detail)
        is SessionNotFoundError -> SessionNotFoundException(error.detail)
        is UnauthorizedError -> UnauthorizedException(error.detail)
        is UnexpectedError -> {
            // Only unexpected errors are logged. This branch passes description instead of detail
            // and keeps the original error as the cause.
            Log.e("DrmAgent", error.message)
            UnexpectedException(error.description, error)
        }
    }
}
