package uniffi.drm_agent

import support.InternalException
import support.LibHolder

/** Allocates a Rust-side buffer of [size] bytes. */
public fun alloc(size: ULong): RustBuffer.ByValue {
    // Rust writes the outcome code and any error buffer into this status object.
    val status = UniffiRustCallStatus()
    // toLong keeps the bit pattern, so a size above Long.MAX_VALUE reaches Rust as a negative
    // number.
    val buffer = LibHolder.lib.let { lib ->
        lib.ffi_drmagent_rustbuffer_alloc(size.toLong(), status)
    }

    if (status.isSuccess()) {
        // Check for null data pointer
        if (buffer.data == null) {
            throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
        }

        return buffer
    }
    // A status that is neither success nor error is either a panic or an unrecognised code.
    if (!status.isError()) {
        if (status.isPanic()) {
            // A panic carries its message in error_buf, and an empty buffer falls back to a
            // generic message.
            if (status.error_buf.len > 0L) {
                throw InternalException(FfiConverterString.lift(status.error_buf))
            }
            throw InternalException("Rust panic")
        }
        throw InternalException("Unknown rust call status: ${status.code}")
    }
    // This call declares no error type, so an error buffer is released and reported as unexpected
    val errorBuf = status.error_buf
    free(errorBuf)
    throw InternalException("Unexpected CALL_ERROR")
}

/** Releases a buffer previously handed out by the Rust side. */
public fun free(buf: RustBuffer.ByValue) {
    val status = UniffiRustCallStatus()
    LibHolder.lib.let { lib ->
        lib.ffi_drmagent_rustbuffer_free(buf, status)
    }

    if (status.isSuccess()) {
        return
    }
    if (!status.isError()) {
        if (status.isPanic()) {
            if (status.error_buf.len > 0L) {
                throw InternalException(FfiConverterString.lift(status.error_buf))
            }
            throw InternalException("Rust panic")
        }
        throw InternalException("Unknown rust call status: ${status.code}")
    }
    // This call declares no error type, so an error buffer is released and reported as unexpected
    val errorBuf = status.error_buf
    free(errorBuf)
    throw InternalException("Unexpected CALL_ERROR")
}
