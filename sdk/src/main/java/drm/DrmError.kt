/*
 * Errors of the native DRM agent, one per error tag of the agent (1-based, in this order);
 * com.peldavo.nplayer.sdk.toManagedException maps each to the SDK's public exception.
 */
package drm

import uniffi.drm_agent.DrmErrorConverter
import uniffi.drm_agent.ErrorHandler
import uniffi.drm_agent.RustBuffer

/**
 * The message is overridden and also passed to Exception, so getMessage returns the agent's text
 * for every subclass.
 */
sealed class DrmError(override val message: String) : Exception(message) {
    companion object {
        /**
         * lift turns an error buffer from the native agent into an Exception through
         * DrmErrorConverter.
         */
        val errorHandler = object : ErrorHandler {
            override fun lift(error_buf: RustBuffer.ByValue): Exception = DrmErrorConverter.lift(error_buf)
        }
    }
}

/**
 * Each of these subclasses keeps the agent's text as detail, which also becomes the message.
 */
class LicenseNotFoundError(val detail: String) : DrmError(detail)
class LicenseCheckFailedError(val detail: String) : DrmError(detail)
class LicenseServerConnectionFailedError(val detail: String) : DrmError(detail)
class SessionNotFoundError(val detail: String) : DrmError(detail)
class SessionClosedError(val detail: String) : DrmError(detail)
class MultipleConnectionsError(val detail: String) : DrmError(detail)
class DeviceLimitExceededError(val detail: String) : DrmError(detail)
class UnauthorizedError(val detail: String) : DrmError(detail)
class NoAccessRightsError(val detail: String) : DrmError(detail)
class AccessRightsExpiredError(val detail: String) : DrmError(detail)
class NoOfflineAccessRightsError(val detail: String) : DrmError(detail)
class OfflineAccessRightsExpiredError(val detail: String) : DrmError(detail)
class PlaybackLimitExceededError(val detail: String) : DrmError(detail)
class NetworkError(val detail: String) : DrmError(detail)
class DebuggingProxyDetectedError(val detail: String) : DrmError(detail)
/**
 * This is the only case with two fields; only description becomes the message, and name is kept
 * apart from it.
 */
class UnexpectedError(val name: String, val description: String) : DrmError(description)
