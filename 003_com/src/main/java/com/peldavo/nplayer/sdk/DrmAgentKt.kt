/*
 * Exposes Uri extensions that pass DRM media checks, session URI lookup and access-token URIs to
 * the shared DrmAgent, along with two module-internal helpers that DrmAgent uses. getDeviceId
 * keeps one random UUID in private shared preferences, so every call after the first returns the
 * same id.
 * toManagedException maps each internal DrmError subtype to its public exception. Most of those
 * exceptions take their message from string resources. Unexpected and proxy-detected errors
 * instead carry text taken from the error itself.
 */
@file:JvmName("DrmAgentKt")

package com.peldavo.nplayer.sdk

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.Log
import drm.AccessRightsExpiredError
import drm.DebuggingProxyDetectedError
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

/**
 * The UUID for NDRM
 */
val NDRM_UUID: UUID = UUID.fromString("00000000-0000-0000-0000-000000000000")

/**
 * Check if a Uri is one of the DRM media (NDRM supported)
 */
fun Uri.isDrmMedia(): Boolean {
    // The result depends entirely on the DrmAgent.shared singleton; this extension adds no logic
    // of its own.
    return DrmAgent.shared.isDrmMedia(this)
}

/**
 * DRM session URI
 */
val Uri.sessionUri: Uri?
    get() = DrmAgent.shared.getSessionUri(this)

/**
 * Return a copy of this Uri with added access token
 */
val Uri.withAccessToken: Uri
    get() = DrmAgent.shared.urlWithAccessToken(this)

/**
 * Returns the stored device id, generating and storing a new one on first use.
 */
internal fun getDeviceId(context: Context): String {
    // The application context, preferences name and key are fixed, so every caller reads and
    // writes the same stored value.
    val preferences = context.applicationContext.getSharedPreferences("nplayer.drm.agent", Context.MODE_PRIVATE)
    // A stored id is returned unchanged. Only when none exists is a new random UUID created. The
    // also block stores it and returns the same string, so the first call's result matches what
    // later calls will read.
    return preferences.getString("DeviceId", null) ?: UUID.randomUUID().toString().also { deviceId ->
        val editor = preferences.edit()
        editor.putString("DeviceId", deviceId)
        // commit writes synchronously, so the stored id is already persisted when this call
        // returns.
        editor.commit()
    }
}

/**
 * Maps an internal DRM error to the public exception type with a localized message.
 */
internal fun toManagedException(resources: Resources, error: DrmError): Exception = when (error) {
    is DeviceLimitExceededError -> DeviceLimitExceededException(resources.getString(R.string.device_limit_exceeded))
    is LicenseNotFoundError -> LicenseNotFoundException(resources.getString(R.string.license_not_found))
    is LicenseCheckFailedError -> LicenseCheckFailedException(resources.getString(R.string.license_check_failed))
    is LicenseServerConnectionFailedError ->
        LicenseServerConnectionFailedException(resources.getString(R.string.license_server_connection_failed))
    is MultipleConnectionsError -> MultipleConnectionsException(resources.getString(R.string.multiple_connection_detected))
    is NetworkError -> NetworkException(resources.getString(R.string.network_error))
    is NoAccessRightsError -> NoAccessRightsException(resources.getString(R.string.no_access_rights))
    is AccessRightsExpiredError -> AccessRightsExpiredException(resources.getString(R.string.access_rights_expired))
    is NoOfflineAccessRightsError ->
        NoOfflineAccessRightsException(resources.getString(R.string.no_offline_access_rights))
    is OfflineAccessRightsExpiredError ->
        OfflineAccessRightsExpiredException(resources.getString(R.string.offline_access_rights_expired))
    is PlaybackLimitExceededError -> PlaybackLimitExceededException(resources.getString(R.string.playback_limit_exceeded))
    is SessionClosedError -> SessionClosedException(resources.getString(R.string.session_closed))
    is SessionNotFoundError -> SessionNotFoundException(resources.getString(R.string.session_not_found))
    is UnauthorizedError -> UnauthorizedException(resources.getString(R.string.unauthorized))
    is UnexpectedError -> {
        // Only unexpected errors are logged, under the DrmAgent tag, before being wrapped.
        Log.e("DrmAgent", error.message)
        // The error's description becomes the message instead of a resource string, and the
        // original error is passed as the cause so its details travel with the exception.
        UnexpectedException(error.description, error)
    }
    is DebuggingProxyDetectedError -> DebuggingProxyDetectedException(error.detail)
}
