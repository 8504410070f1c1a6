/*
 * The error buffer's contents are never decoded: every error maps to the same message, and the
 * buffer is released before the exception is built.
 */
package uniffi.drm_agent

import app.model.DrmAgentException

// Frees the error buffer and reports an unexpected call error
object UnexpectedErrorHandler : ErrorHandler {
    override fun lift(error_buf: RustBuffer.ByValue): DrmAgentException {
        RustBufferHelper.free(error_buf)
        return DrmAgentException("Unexpected CALL_ERROR")
    }
}
