/*
 * Each native call gets its own UniffiRustCallStatus, which checkCallStatus inspects with
 * UnexpectedErrorHandler right after the call returns, before any buffer is used or returned.
 */
package uniffi.drm_agent

// Allocates and frees native buffers, checking the call status after each native call
object RustBufferHelper {
    /**
     * Allocate a new buffer, given a size in bytes.
     */
    fun allocate(size: Long): RustBuffer.ByValue {
        val status = UniffiRustCallStatus()
        val buffer = UniffiLib.INSTANCE.ffi_drmagent_rustbuffer_alloc(size, status)
        checkCallStatus(UnexpectedErrorHandler, status)
        // A null data pointer is rejected even when the status reported success, and the message
        // shows the size as unsigned.
        if (buffer.data == null) {
            throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size.toULong()})")
        }
        return buffer
    }

    /**
     * Free an allocated `RustBuffer`.
     */
    fun free(buf: RustBuffer.ByValue) {
        val status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.ffi_drmagent_rustbuffer_free(buf, status)
        checkCallStatus(UnexpectedErrorHandler, status)
    }
}
