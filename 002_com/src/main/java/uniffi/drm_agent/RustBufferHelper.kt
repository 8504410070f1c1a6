/*
 * Allocates and frees RustBuffers through the native library, giving each call a fresh
 * UniffiRustCallStatus whose code decides the outcome.
 */
package uniffi.drm_agent

import app.drm.DrmAgentException

/**
 * @suppress
 */
object RustBufferHelper {

    /**
     * Allocate a new buffer with the given size.
     */
    fun alloc(size: ULong): RustBuffer.ByValue {
        val status = UniffiRustCallStatus()
        val buffer = UniffiLib.INSTANCE.ffi_drmagent_rustbuffer_alloc(size.toLong(), status)
        if (status.isSuccess()) {
            if (buffer.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return buffer
        } else if (status.isError()) {
            // Nothing else reads this error buffer, so it is freed before throwing.
            free(status.error_buf)
            throw DrmAgentException("Unexpected CALL_ERROR")
        } else if (status.isPanic()) {
            // An empty error buffer means no panic message was sent back.
            if (status.error_buf.len > 0) {
                // The panic message is lifted as a string, and FfiConverterString.lift frees that
                // buffer as well.
                throw DrmAgentException(FfiConverterString.lift(status.error_buf))
            } else {
                throw DrmAgentException("Rust panic")
            }
        } else {
            throw DrmAgentException("Unknown rust call status: ${status.code}")
        }
    }

    /**
     * Free the given buffer.
     */
    fun free(buf: RustBuffer.ByValue) {
        val status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.ffi_drmagent_rustbuffer_free(buf, status)
        // If freeing fails, UnexpectedErrorLifter frees the error buffer and turns the failure
        // into a generic exception.
        checkCallStatus(UnexpectedErrorLifter, status)
    }

}
