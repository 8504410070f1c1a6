/*
 * Frees the error buffer without reading it and returns a generic DrmAgentException.
 */
package uniffi.drm_agent

import app.drm.DrmAgentException

object UnexpectedErrorLifter : ErrorHandler {
    override fun lift(error_buf: RustBuffer.ByValue): Any {
        RustBufferHelper.free(error_buf)
        return DrmAgentException("Unexpected CALL_ERROR")
    }
}
