/*
 * Exposes top-level Kotlin calls into the native drm_agent library for stream sessions, playback
 * position and duration, bookmarks, auth keys, offline and download URLs, and session logs. Every
 * wrapper follows the same steps. It creates a fresh UniffiRustCallStatus and lowers each argument
 * into native form, using lowerString for strings and a converter for other types. It then calls
 * the matching UniffiLib.INSTANCE function with the status last and hands that status to
 * checkCallStatus. Only after the check returns is a returned buffer lifted back into a Kotlin
 * value, so a failed call throws instead of producing a value.
 */
package uniffi.drm_agent

import app.drm.AuthKeyType
import drm.Bookmark
import app.drm.BookmarkListConverter
import app.drm.DownloadStatus
import app.drm.DownloadStatusConverter
import app.drm.DrmAgentException
import app.drm.DurationConverter
import app.drm.FfiSessionLog
import drm.InternalException
import app.drm.PlaybackEndReason
import drm.PlaybackEndReasonConverter
import app.drm.SessionInfo
import drm.SessionLogConverter
import app.drm.SessionSettingsConverter
import app.drm.StreamModeConverter
import drm.StringConverter
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.time.Duration
import kotlin.text.Charsets

// Encodes the string as UTF-8 into a freshly allocated RustBuffer.
private fun lowerString(value: String): RustBuffer.ByValue {
    // REPORT makes encode throw a CharacterCodingException on malformed input, such as an unpaired
    // surrogate, instead of silently substituting a replacement.
    val byteBuf = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(value))
    }
    // The encoded buffer starts at position 0 with its limit at the byte count, so the allocation
    // is exactly the UTF-8 length. For example, "é" is one char but two bytes, giving a 2-byte
    // RustBuffer.
    val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
    // put copies every remaining byte of byteBuf into the native buffer, and the not-null
    // assertion throws if asByteBuffer returns null.
    rbuf.asByteBuffer()!!.put(byteBuf)
    return rbuf
}

fun keepaliveSession(streamUrl: String) {
    // Each call needs its own status because the native side writes the outcome code and any error
    // buffer into it.
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_keepalive_session(
        lowerString(streamUrl), _status)
    // Without this check a native error would go unnoticed, because the native call reports
    // failure only through the status.
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

fun updateDuration(streamUrl: String, duration: Duration) {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_update_duration(
        lowerString(streamUrl), DurationConverter.lower(duration), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

fun updateCurrentPosition(streamUrl: String, position: Duration) {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_update_current_position(
        lowerString(streamUrl), DurationConverter.lower(position), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

fun notifyPlaybackFinish(streamUrl: String, reason: PlaybackEndReason) {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_notify_playback_finish(
        lowerString(streamUrl), PlaybackEndReasonConverter.lower(reason), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

fun closeVideoStream(streamUrl: String) {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_close_video_stream(
        lowerString(streamUrl), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

fun issueAuthKey(mode: AuthKeyType, url: String) : String {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_issue_auth_key(
        StreamModeConverter.lower(mode), lowerString(url), _status)
    // The status is checked before lifting, so a failed call is never decoded as a string result.
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
    return StringConverter.lift(result)
}

fun commitOfflineUrl(authKey: String, url: String) {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_commit_offline_url(
        lowerString(authKey), lowerString(url), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

fun getDownloadUrl(authKey: String) : String {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_get_download_url(
        lowerString(authKey), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
    return StringConverter.lift(result)
}

fun openVideoStream(url: String, forceOffline: Boolean) : String {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_open_video_stream(
        lowerString(url), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
    return liftString(result)
}

fun urlWithAccessToken(streamUrl: String, url: String) : String {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_url_with_access_token(
        lowerString(streamUrl), lowerString(url), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
    return liftString(result)
}

fun getSessionSettings(streamUrl: String) : SessionInfo {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_get_session_settings(
        lowerString(streamUrl), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
    return SessionSettingsConverter.lift(result)
}

fun getSessionResult(streamUrl: String) {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_get_session_result(
        lowerString(streamUrl), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

fun getBookmarks(streamUrl: String) : List<Bookmark> {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_get_bookmarks(
        lowerString(streamUrl), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
    // BookmarkListConverter decodes the returned buffer into the list, and the same converter
    // lowers the list in updateBookmarks.
    return BookmarkListConverter.lift(result)
}

fun updateBookmarks(streamUrl: String, bookmarks: ArrayList<Bookmark>) {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_update_bookmarks(
        lowerString(streamUrl), BookmarkListConverter.lower(bookmarks), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

fun notifyDownloadStatus(authKey: String, url: String, status: DownloadStatus) {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_notify_download_status(
        lowerString(authKey), lowerString(url), DownloadStatusConverter.lower(status), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

fun notifyPlaybackProgress(streamUrl: String) {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_notify_playback_progress(
        lowerString(streamUrl), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

fun addSessionLog(streamUrl: String, log: FfiSessionLog) {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_add_session_log(
        lowerString(streamUrl), SessionLogConverter.lower(log), _status)
    checkCallStatus(DrmAgentException.ErrorHandler, _status)
}

/**
 * Turns the status outcome into control flow: success returns normally and every other outcome
 * throws, so callers reach their result only on success. The checks run in the order success,
 * error, panic, and any other code falls through to an InternalException.
 */
fun <E : Throwable> checkCallStatus(
    // Turns the raw error buffer into the exception to throw
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus) {

    if (status.isSuccess()) {
        return

    } else if (status.isError()) {
        // An expected error is decoded by the supplied handler, which every wrapper here sets to
        // DrmAgentException.ErrorHandler, so the thrown type comes from that handler.
        throw errorHandler.lift(status.error_buf)

    } else if (status.isPanic()) {
        // A panic carries its message in error_buf when the buffer is not empty.
        if (status.error_buf.len > 0L) {
            // The panic message is decoded with liftString and wrapped in InternalException rather
            // than passed to errorHandler, so a panic is never reported through the handler's
            // exception type.
            throw InternalException(liftString(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }

    } else {
        // Any code other than the three recognised outcomes ends here, and the raw code is put
        // into the message.
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}
