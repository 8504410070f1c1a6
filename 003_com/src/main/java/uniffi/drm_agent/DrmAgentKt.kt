/*
 * Exposes native agent operations as plain Kotlin functions keyed by a stream URL or auth key, and
 * every function follows the same path. It encodes each String argument to UTF-8 and copies it
 * into a buffer from RustBufferAllocator, lowers any other argument through its converter, calls
 * the matching entry on UniffiLib.INSTANCE with a fresh UniffiRustCallStatus, then hands that
 * status to checkCallStatus. Any non-success status becomes a thrown exception, so a normal return
 * always means the native side reported success, and only then is a result buffer lifted back into
 * a Kotlin value. No state is kept between calls beyond the shared library instance and
 * DrmAgentError.errorHandler, and getLibraryName picks the native library name, optionally
 * overridden through a system property.
 */
package uniffi.drm_agent

import codec.RustBufferAllocator
import app.model.AuthMode
import app.model.DownloadStatusCallback
import app.model.DrmAgentError
import app.model.DrmAgentException
import app.model.DrmAgentSessionRequestSignature
import app.model.DrmAgentSettings
import app.model.PlaybackFinishReason
import app.model.PlaybackState
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.time.Duration
import java.util.ArrayList
import kotlin.text.Charsets

/**
 * @suppress
 */
public fun checkCallStatus(errorHandler: ErrorHandler, status: UniffiRustCallStatus) {
    // The status is tested in a fixed order: success, error, panic, then anything else. Exactly
    // one branch applies, and every branch except success ends in a throw, so callers can treat a
    // normal return as success.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // For an expected error the handler turns error_buf into the exception object itself, so
        // the exception type comes from the handler passed in (DrmAgentError.errorHandler for
        // every call in this file) rather than being fixed here.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // An empty error buffer carries no panic message
        if (status.error_buf.len > 0) {
            // A panic buffer with len 12 is read as text, and that text becomes the message of the
            // thrown DrmAgentException.
            throw DrmAgentException(StringConverter.lift(status.error_buf))
        } else {
            // With len 0 a fixed text is used as the message, so a panic always produces a
            // DrmAgentException even without details.
            throw DrmAgentException("Rust panic")
        }
    } else {
        // Any status code outside the three known outcomes is still raised rather than ignored, so
        // an unexpected code never passes as success.
        throw DrmAgentException("Unknown rust call status: ${status.code}")
    }
}

/**
 * Passes the stream URL to the native close call and returns nothing; failure shows up only as
 * whatever checkCallStatus throws.
 */
public fun `closeVideoStream`(`streamUrl`: String, ): Unit  {
    // Each call builds its own status object and reads the handler that will interpret it
    // afterwards, so concurrent calls never share a status.
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    // Strings are passed as UTF-8, rejecting malformed input, in a Rust-owned buffer
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        // With REPORT, encode throws a CharacterCodingException for malformed input such as an
        // unpaired surrogate, before any buffer is allocated or the native call is made.
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    // The buffer is sized by the encoded byte count, not the character count. A URL with 10 ASCII
    // characters and one 'é' has 11 characters but 12 bytes, and limit() reports 12.
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    // put copies the encoded bytes from position 0 up to limit into the buffer's view; the !!
    // throws NullPointerException if asByteBuffer returns null.
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    lib.uniffi_drmagent_fn_func_drm_agent_close_video_stream(loweredStreamUrl, _status)
    // This must come after the native call, because the status is only filled in by that call.
    checkCallStatus(errorHandler, _status)
}

/**
 * Same path as closeVideoStream, with the position handed over as a lowered Duration alongside the
 * URL.
 */
public fun `updateCurrentPosition`(`streamUrl`: String, `position`: Duration, ): Unit  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    // Arguments are evaluated before the call, so if lowering the Duration throws, the native
    // function is never reached.
    lib.uniffi_drmagent_fn_func_drm_agent_update_current_position(loweredStreamUrl, DurationConverter.lower(`position`), _status)
    checkCallStatus(errorHandler, _status)
}

/**
 * Mirrors updateCurrentPosition and differs only in the native entry point it calls.
 */
public fun `updateDuration`(`streamUrl`: String, `duration`: Duration, ): Unit  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    lib.uniffi_drmagent_fn_func_drm_agent_update_duration(loweredStreamUrl, DurationConverter.lower(`duration`), _status)
    checkCallStatus(errorHandler, _status)
}

/**
 * Takes an AuthMode and a URL and returns the native result as a String through
 * BufferedStringConverter.
 */
public fun `issueAuthKey`(`mode`: AuthMode, `url`: String, ): String  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    // The mode is lowered before the URL is encoded, so if this conversion throws, no buffer has
    // been allocated yet.
    val loweredMode = AuthModeConverter.lower(`mode`)
    val urlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`url`))
    }
    val loweredUrl = RustBufferAllocator.allocate(urlBytes.limit(), RustBuffer)
    loweredUrl.asByteBuffer()!!.put(urlBytes)
    val result = lib.uniffi_drmagent_fn_func_drm_agent_issue_auth_key(loweredMode, loweredUrl, _status)
    checkCallStatus(errorHandler, _status)
    // The result buffer is lifted only after checkCallStatus returns, so on an error or panic it
    // is never converted and the exception propagates instead.
    return BufferedStringConverter.lift(result)
}

/**
 * Opens a stream for the URL and returns the native String result, lifted through StringConverter
 * rather than BufferedStringConverter.
 */
public fun `openVideoStream`(`url`: String, ): String  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val urlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`url`))
    }
    val loweredUrl = RustBufferAllocator.allocate(urlBytes.limit(), RustBuffer)
    loweredUrl.asByteBuffer()!!.put(urlBytes)
    val result = lib.uniffi_drmagent_fn_func_drm_agent_open_video_stream(loweredUrl, _status)
    checkCallStatus(errorHandler, _status)
    return StringConverter.lift(result)
}

/**
 * Each string gets its own encoder and buffer, and they are encoded in argument order, so a
 * malformed authKey throws before url is touched.
 */
public fun `commitOfflineUrl`(`authKey`: String, `url`: String, ): Unit  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val authKeyBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`authKey`))
    }
    val loweredAuthKey = RustBufferAllocator.allocate(authKeyBytes.limit(), RustBuffer)
    loweredAuthKey.asByteBuffer()!!.put(authKeyBytes)
    // A newly created encoder is used for each string, so no encoder state is shared between
    // arguments or across threads.
    val urlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`url`))
    }
    val loweredUrl = RustBufferAllocator.allocate(urlBytes.limit(), RustBuffer)
    loweredUrl.asByteBuffer()!!.put(urlBytes)
    lib.uniffi_drmagent_fn_func_drm_agent_commit_offline_url(loweredAuthKey, loweredUrl, _status)
    checkCallStatus(errorHandler, _status)
}

/**
 * The DownloadStatusCallback parameter is named status, so the local call-status record is named
 * _status to keep the two apart.
 */
public fun `notifyDownloadStatus`(`authKey`: String, `url`: String, `status`: DownloadStatusCallback, ): Unit  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val authKeyBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`authKey`))
    }
    val loweredAuthKey = RustBufferAllocator.allocate(authKeyBytes.limit(), RustBuffer)
    loweredAuthKey.asByteBuffer()!!.put(authKeyBytes)
    val urlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`url`))
    }
    val loweredUrl = RustBufferAllocator.allocate(urlBytes.limit(), RustBuffer)
    loweredUrl.asByteBuffer()!!.put(urlBytes)
    lib.uniffi_drmagent_fn_func_drm_agent_notify_download_status(loweredAuthKey, loweredUrl, DownloadStatusConverter.lower(`status`), _status)
    checkCallStatus(errorHandler, _status)
}

/**
 * Signals progress for a stream using only its URL; unlike updateCurrentPosition, no position is
 * passed.
 */
public fun `notifyPlaybackProgress`(`streamUrl`: String, ): Unit  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    lib.uniffi_drmagent_fn_func_drm_agent_notify_playback_progress(loweredStreamUrl, _status)
    checkCallStatus(errorHandler, _status)
}

/**
 * The PlaybackFinishReason is lowered through StatusCodeConverter and passed with the URL to the
 * native finish call.
 */
public fun `notifyPlaybackFinish`(`streamUrl`: String, `reason`: PlaybackFinishReason, ): Unit  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    lib.uniffi_drmagent_fn_func_drm_agent_notify_playback_finish(loweredStreamUrl, StatusCodeConverter.lower(`reason`), _status)
    checkCallStatus(errorHandler, _status)
}

/**
 * Sends a PlaybackState, lowered with PlaybackStateConverter, as a session log entry for the
 * stream URL.
 */
public fun `addSessionLog`(`streamUrl`: String, `log`: PlaybackState, ): Unit  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    lib.uniffi_drmagent_fn_func_drm_agent_add_session_log(loweredStreamUrl, PlaybackStateConverter.lower(`log`), _status)
    checkCallStatus(errorHandler, _status)
}

/**
 * Returns DrmAgentSettings lifted by SessionSettingsConverter, again only after the status has
 * been checked.
 */
public fun `getSessionSettings`(`streamUrl`: String, ): DrmAgentSettings  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    val result = lib.uniffi_drmagent_fn_func_drm_agent_get_session_settings(loweredStreamUrl, _status)
    checkCallStatus(errorHandler, _status)
    return SessionSettingsConverter.lift(result)
}

/**
 * Encodes streamUrl and range as two separate UTF-8 buffers, streamUrl first, and returns a
 * DrmAgentSessionRequestSignature lifted by NamedStampConverter. The range is passed as text
 * exactly as given.
 */
public fun `signSessionRequest`(`streamUrl`: String, `range`: String, ): DrmAgentSessionRequestSignature  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    val rangeBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`range`))
    }
    val loweredRange = RustBufferAllocator.allocate(rangeBytes.limit(), RustBuffer)
    loweredRange.asByteBuffer()!!.put(rangeBytes)
    val result = lib.uniffi_drmagent_fn_func_drm_agent_sign_session_request(loweredStreamUrl, loweredRange, _status)
    checkCallStatus(errorHandler, _status)
    return NamedStampConverter.lift(result)
}

/**
 * Returns the list lifted by BookmarkListConverter; how an empty result is represented is left to
 * that converter.
 */
public fun `getBookmarks`(`streamUrl`: String, ): List<Bookmark>  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    val result = lib.uniffi_drmagent_fn_func_drm_agent_get_bookmarks(loweredStreamUrl, _status)
    checkCallStatus(errorHandler, _status)
    return BookmarkListConverter.lift(result)
}

/**
 * Lowers the ArrayList with the same BookmarkListConverter that getBookmarks lifts with, so both
 * directions share one encoding.
 */
public fun `updateBookmarks`(`streamUrl`: String, `bookmarks`: ArrayList<Bookmark>, ): Unit  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    lib.uniffi_drmagent_fn_func_drm_agent_update_bookmarks(loweredStreamUrl, BookmarkListConverter.lower(`bookmarks`), _status)
    checkCallStatus(errorHandler, _status)
}

/**
 * Takes only an auth key and returns a String through BufferedStringConverter, like issueAuthKey.
 */
public fun `getDownloadUrl`(`authKey`: String, ): String  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val authKeyBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`authKey`))
    }
    val loweredAuthKey = RustBufferAllocator.allocate(authKeyBytes.limit(), RustBuffer)
    loweredAuthKey.asByteBuffer()!!.put(authKeyBytes)
    val result = lib.uniffi_drmagent_fn_func_drm_agent_get_download_url(loweredAuthKey, _status)
    checkCallStatus(errorHandler, _status)
    return BufferedStringConverter.lift(result)
}

/**
 * Although it returns Unit, this still throws on any non-success status, so callers learn the
 * outcome only by whether an exception occurs.
 */
public fun `getSessionResult`(`streamUrl`: String, ): Unit  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    lib.uniffi_drmagent_fn_func_drm_agent_get_session_result(loweredStreamUrl, _status)
    checkCallStatus(errorHandler, _status)
}

/**
 * Sends a keepalive for the stream URL; a failure surfaces only as an exception from
 * checkCallStatus.
 */
public fun `keepaliveSession`(`streamUrl`: String, ): Unit  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    lib.uniffi_drmagent_fn_func_drm_agent_keepalive_session(loweredStreamUrl, _status)
    checkCallStatus(errorHandler, _status)
}

/**
 * Encodes streamUrl before url and returns the native String result through StringConverter.
 */
public fun `urlWithAccessToken`(`streamUrl`: String, `url`: String, ): String  {
    val errorHandler = DrmAgentError.errorHandler
    val _status = UniffiRustCallStatus()
    val lib = UniffiLib.INSTANCE
    val streamUrlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`streamUrl`))
    }
    val loweredStreamUrl = RustBufferAllocator.allocate(streamUrlBytes.limit(), RustBuffer)
    loweredStreamUrl.asByteBuffer()!!.put(streamUrlBytes)
    val urlBytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(`url`))
    }
    val loweredUrl = RustBufferAllocator.allocate(urlBytes.limit(), RustBuffer)
    loweredUrl.asByteBuffer()!!.put(urlBytes)
    val result = lib.uniffi_drmagent_fn_func_drm_agent_url_with_access_token(loweredStreamUrl, loweredUrl, _status)
    checkCallStatus(errorHandler, _status)
    return StringConverter.lift(result)
}

/**
 * @suppress
 */
@Synchronized
public fun getLibraryName() : String {
    // A set uniffi.component.drm_agent.libraryOverride property replaces the default name exactly
    // as given, because the elvis operator falls back only when the property is absent.
    // @Synchronized on this top-level function locks the file's class, so concurrent callers run
    // it one at a time.
    return System.getProperty("uniffi.component.drm_agent.libraryOverride")?:"drmagent"
}
