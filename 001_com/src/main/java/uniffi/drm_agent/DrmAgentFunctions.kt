/*
 * Exposes operations of a native DRM agent library to Kotlin as functions on one object, each
 * marshalling its arguments into native buffers, calling the matching entry on UniffiLib.INSTANCE
 * and converting the outcome back. String arguments are UTF-8 encoded and copied into freshly
 * allocated RustBuffers, while enums, durations, events and bookmark lists go through their
 * converters' lower methods. Each call creates its own UniffiRustCallStatus, passes it to the
 * native function and hands it to checkCallStatus straight afterwards, so a failure throws before
 * any result is read. Optional results are decoded in place from a presence byte and freed in a
 * finally block.
 */
package uniffi.drm_agent

import app.support.AgentException
import support.AuthKeyMode
import app.support.AuthKeyModeConverter
import app.support.BookmarkListConverter
import support.DownloadStatus
import app.support.DownloadStatusConverter
import app.support.DurationConverter
import app.support.EventConverter
import app.support.EventKind
import support.InternalException
import app.support.PlaybackFinishReason
import app.support.SessionSettings
import app.support.SessionSettingsConverter
import app.support.StatusConverter
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

/**
 * Keeps no state of its own: every function builds its status, encoders and buffers as locals, so
 * calls share nothing on the Kotlin side beyond UniffiLib.INSTANCE.
 */
public object DrmAgentFunctions {
    /**
     * Sends an EventKind entry for the given stream URL; the log is lowered by EventConverter
     * inside the argument list, after the URL buffer has already been built.
     */
    public fun `addSessionLog`(`streamUrl`: kotlin.String, `log`: EventKind) {
        // AgentException is used as the handler that checkCallStatus asks to lift an error buffer
        // into the exception it throws.
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        // With REPORT, malformed input such as an unpaired surrogate makes encode throw a
        // CharacterCodingException, so the call fails before any buffer is allocated or native
        // code runs.
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        // The buffer is sized by the encoded byte count, not the character count: the string "é"
        // is one char but two UTF-8 bytes, so limit() is 2 and a two-byte buffer is allocated.
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        // The !! throws if no byte view is available; put copies every encoded byte, filling the
        // buffer exactly because it was sized from the same limit().
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        lib.uniffi_drmagent_fn_func_drm_agent_add_session_log(streamUrlBuffer, EventConverter.lower(log), status)
        // Must run before anything relies on the call having worked; on success it simply returns
        // and this function completes.
        checkCallStatus(errorHandler, status)
    }
    

    /**
     * Same marshalling as addSessionLog with the URL as the only argument; nothing is returned, so
     * checkCallStatus is the only way a failure is reported.
     */
    public fun `closeVideoStream`(`streamUrl`: kotlin.String) {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        lib.uniffi_drmagent_fn_func_drm_agent_close_video_stream(streamUrlBuffer, status)
        checkCallStatus(errorHandler, status)
    }
    

    /**
     * Each string gets its own encoder and buffer; authKey is encoded and allocated before url,
     * and both reach the native call in that order.
     */
    public fun `commitOfflineUrl`(`authKey`: kotlin.String, `url`: kotlin.String) {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val authKeyEncoder = Charsets.UTF_8.newEncoder()
        authKeyEncoder.onMalformedInput(CodingErrorAction.REPORT)
        val authKeyBytes = authKeyEncoder.encode(CharBuffer.wrap(authKey))
        val authKeyBuffer = RustBuffer.alloc(authKeyBytes.limit())
        authKeyBuffer.asByteBuffer()!!.put(authKeyBytes)
        val urlEncoder = Charsets.UTF_8.newEncoder()
        urlEncoder.onMalformedInput(CodingErrorAction.REPORT)
        val urlBytes = urlEncoder.encode(CharBuffer.wrap(url))
        val urlBuffer = RustBuffer.alloc(urlBytes.limit())
        urlBuffer.asByteBuffer()!!.put(urlBytes)
        lib.uniffi_drmagent_fn_func_drm_agent_commit_offline_url(authKeyBuffer, urlBuffer, status)
        checkCallStatus(errorHandler, status)
    }
    

    /**
     * BookmarkListConverter.lift is applied only after checkCallStatus has passed, so an error
     * status never reaches the converter.
     */
    public fun `getBookmarks`(`streamUrl`: kotlin.String): List<Bookmark> {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        val result = lib.uniffi_drmagent_fn_func_drm_agent_get_bookmarks(streamUrlBuffer, status)
        checkCallStatus(errorHandler, status)
        return BookmarkListConverter.lift(result)
    }
    

    /**
     * Returns null when the native side reports no value for the key; the optional result is
     * decoded here rather than through a lift helper.
     */
    public fun `getDownloadUrl`(`authKey`: kotlin.String): kotlin.String? {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val authKeyBytes = encoder.encode(CharBuffer.wrap(authKey))
        val authKeyBuffer = RustBuffer.alloc(authKeyBytes.limit())
        authKeyBuffer.asByteBuffer()!!.put(authKeyBytes)
        val result = lib.uniffi_drmagent_fn_func_drm_agent_get_download_url(authKeyBuffer, status)
        checkCallStatus(errorHandler, status)
        // Reading starts at the buffer's beginning and each get or read advances the position,
        // which the hasRemaining check below depends on.
        val resultBytes = result.asByteBuffer()!!
        try {
            // A leading zero byte marks an absent value
            val value = if (resultBytes.get().toInt() == 0) null else FfiConverterString.read(resultBytes)
            // After the flag byte and any value, the whole buffer must be consumed: a buffer
            // holding just [0] yields null with nothing left, while [0, 5] would throw here
            // instead of returning.
            if (resultBytes.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return value
        } finally {
            // Runs on both the return and the throw paths, so the native result buffer is released
            // once whichever way the decoding ends.
            RustBuffer.free(result)
        }
    }
    

    /**
     * The native call's return, if any, is not kept; only its status is checked.
     */
    public fun `getSessionResult`(`streamUrl`: kotlin.String) {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        lib.uniffi_drmagent_fn_func_drm_agent_get_session_result(streamUrlBuffer, status)
        checkCallStatus(errorHandler, status)
    }
    

    /**
     * Decodes the optional result the same way as getDownloadUrl, with SessionSettingsConverter
     * reading the value when the flag byte is nonzero.
     */
    public fun `getSessionSettings`(`streamUrl`: kotlin.String): SessionSettings? {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        val result = lib.uniffi_drmagent_fn_func_drm_agent_get_session_settings(streamUrlBuffer, status)
        checkCallStatus(errorHandler, status)
        val resultBytes = result.asByteBuffer()!!
        try {
            // A leading zero byte marks an absent value
            val value = if (resultBytes.get().toInt() == 0) null else SessionSettingsConverter.read(resultBytes)
            if (resultBytes.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return value
        } finally {
            RustBuffer.free(result)
        }
    }
    

    /**
     * The mode is lowered before the url is encoded; both go to the native call, and the optional
     * string result is decoded like getDownloadUrl's.
     */
    public fun `issueAuthKey`(`mode`: AuthKeyMode, `url`: kotlin.String): kotlin.String? {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val modeBuffer = AuthKeyModeConverter.lower(mode)
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val urlBytes = encoder.encode(CharBuffer.wrap(url))
        val urlBuffer = RustBuffer.alloc(urlBytes.limit())
        urlBuffer.asByteBuffer()!!.put(urlBytes)
        val result = lib.uniffi_drmagent_fn_func_drm_agent_issue_auth_key(modeBuffer, urlBuffer, status)
        checkCallStatus(errorHandler, status)
        val resultBytes = result.asByteBuffer()!!
        try {
            // A leading zero byte marks an absent value
            val value = if (resultBytes.get().toInt() == 0) null else FfiConverterString.read(resultBytes)
            if (resultBytes.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return value
        } finally {
            RustBuffer.free(result)
        }
    }
    

    /**
     * Sends only the stream URL; repeated calls each build a fresh buffer and status.
     */
    public fun `keepaliveSession`(`streamUrl`: kotlin.String) {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        lib.uniffi_drmagent_fn_func_drm_agent_keepalive_session(streamUrlBuffer, status)
        checkCallStatus(errorHandler, status)
    }
    

    public fun `notifyDownloadStatus`(`authKey`: kotlin.String, `url`: kotlin.String, `status`: DownloadStatus) {
        val errorHandler = AgentException
        // Named callStatus because the parameter status already holds the DownloadStatus; that one
        // is lowered into the call, while this one is checked afterwards.
        val callStatus = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val authKeyEncoder = Charsets.UTF_8.newEncoder()
        authKeyEncoder.onMalformedInput(CodingErrorAction.REPORT)
        val authKeyBytes = authKeyEncoder.encode(CharBuffer.wrap(authKey))
        val authKeyBuffer = RustBuffer.alloc(authKeyBytes.limit())
        authKeyBuffer.asByteBuffer()!!.put(authKeyBytes)
        val urlEncoder = Charsets.UTF_8.newEncoder()
        urlEncoder.onMalformedInput(CodingErrorAction.REPORT)
        val urlBytes = urlEncoder.encode(CharBuffer.wrap(url))
        val urlBuffer = RustBuffer.alloc(urlBytes.limit())
        urlBuffer.asByteBuffer()!!.put(urlBytes)
        // Argument order is authKey, url, the lowered download status, then the call status.
        lib.uniffi_drmagent_fn_func_drm_agent_notify_download_status(authKeyBuffer, urlBuffer, DownloadStatusConverter.lower(status), callStatus)
        checkCallStatus(errorHandler, callStatus)
    }
    

    /**
     * The reason is lowered with StatusConverter inside the argument list, after the URL buffer is
     * built.
     */
    public fun `notifyPlaybackFinish`(`streamUrl`: kotlin.String, `reason`: PlaybackFinishReason) {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        lib.uniffi_drmagent_fn_func_drm_agent_notify_playback_finish(streamUrlBuffer, StatusConverter.lower(reason), status)
        checkCallStatus(errorHandler, status)
    }
    

    /**
     * Unlike updateCurrentPosition, passes no position value, only the stream URL.
     */
    public fun `notifyPlaybackProgress`(`streamUrl`: kotlin.String) {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        lib.uniffi_drmagent_fn_func_drm_agent_notify_playback_progress(streamUrlBuffer, status)
        checkCallStatus(errorHandler, status)
    }
    

    /**
     * Returns a non-null string lifted from the result; an error status throws first, so lift only
     * ever sees the result of a successful call.
     */
    public fun `openVideoStream`(`url`: kotlin.String): kotlin.String {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val urlBytes = encoder.encode(CharBuffer.wrap(url))
        val urlBuffer = RustBuffer.alloc(urlBytes.limit())
        urlBuffer.asByteBuffer()!!.put(urlBytes)
        val result = lib.uniffi_drmagent_fn_func_drm_agent_open_video_stream(urlBuffer, status)
        checkCallStatus(errorHandler, status)
        return FfiConverterString.lift(result)
    }
    

    /**
     * position is lowered with DurationConverter, the same converter updateDuration uses, so both
     * durations cross in one format.
     */
    public fun `updateCurrentPosition`(`streamUrl`: kotlin.String, `position`: java.time.Duration) {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        lib.uniffi_drmagent_fn_func_drm_agent_update_current_position(streamUrlBuffer, DurationConverter.lower(position), status)
        checkCallStatus(errorHandler, status)
    }
    

    public fun `updateDuration`(`streamUrl`: kotlin.String, `duration`: java.time.Duration) {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        lib.uniffi_drmagent_fn_func_drm_agent_update_duration(streamUrlBuffer, DurationConverter.lower(duration), status)
        checkCallStatus(errorHandler, status)
    }
    

    /**
     * Encodes streamUrl then url with separate encoders, and lifts the returned string only once
     * the status has been checked.
     */
    public fun `urlWithAccessToken`(`streamUrl`: kotlin.String, `url`: kotlin.String): kotlin.String {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val streamUrlEncoder = Charsets.UTF_8.newEncoder()
        streamUrlEncoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = streamUrlEncoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        val urlEncoder = Charsets.UTF_8.newEncoder()
        urlEncoder.onMalformedInput(CodingErrorAction.REPORT)
        val urlBytes = urlEncoder.encode(CharBuffer.wrap(url))
        val urlBuffer = RustBuffer.alloc(urlBytes.limit())
        urlBuffer.asByteBuffer()!!.put(urlBytes)
        val result = lib.uniffi_drmagent_fn_func_drm_agent_url_with_access_token(streamUrlBuffer, urlBuffer, status)
        checkCallStatus(errorHandler, status)
        return FfiConverterString.lift(result)
    }
    

    // Turns a failed native call status into the matching exception
    public fun <E : Throwable> checkCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
        // Success is tested first so the common path returns without touching error_buf.
        if (status.isSuccess()) {
            return
        }
        // Any status that is neither success nor an error becomes an InternalException, never the
        // handler's exception type.
        if (!status.isError()) {
            if (status.isPanic()) {
                // The panic message, if any, is carried in the error buffer
                if (status.error_buf.len > 0L) {
                    throw InternalException(FfiConverterString.lift(status.error_buf))
                }
                throw InternalException("Rust panic")
            }
            // Any other code is reported with its numeric value in the message.
            throw InternalException("Unknown rust call status: ${status.code}")
        }
        // Only an error status reaches here; the handler builds the exception from error_buf, and
        // it is thrown rather than returned.
        throw errorHandler.lift(status.error_buf)
    }
    

    /**
     * Takes an ArrayList and lowers it with BookmarkListConverter, the counterpart of the lift
     * used by getBookmarks.
     */
    public fun `updateBookmarks`(`streamUrl`: kotlin.String, `bookmarks`: ArrayList<Bookmark>) {
        val errorHandler = AgentException
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        val encoder = Charsets.UTF_8.newEncoder()
        encoder.onMalformedInput(CodingErrorAction.REPORT)
        val streamUrlBytes = encoder.encode(CharBuffer.wrap(streamUrl))
        val streamUrlBuffer = RustBuffer.alloc(streamUrlBytes.limit())
        streamUrlBuffer.asByteBuffer()!!.put(streamUrlBytes)
        lib.uniffi_drmagent_fn_func_drm_agent_update_bookmarks(streamUrlBuffer, BookmarkListConverter.lower(bookmarks), status)
        checkCallStatus(errorHandler, status)
    }
    



}
