/*
 * Mirrors the native call-status struct in JNA field order: a code byte, where 0, 1 and 2 mean
 * success, error and panic, followed by an error buffer.
 */
package uniffi.drm_agent

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * @suppress
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0

    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code == 0.toByte()

    fun isError(): Boolean = code == 1.toByte()

    fun isPanic(): Boolean = code == 2.toByte()

    class ByValue :
        UniffiRustCallStatus(),
        Structure.ByValue

    companion object
}
