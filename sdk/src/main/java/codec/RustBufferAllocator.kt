package codec

import uniffi.drm_agent.RustBuffer
import uniffi.drm_agent.RustBufferHelper

/**
 * Allocates an argument buffer of [size] bytes on the native side (len = capacity = size).
 */
object RustBufferAllocator {
    fun allocate(size: Int, @Suppress("UNUSED_PARAMETER") type: RustBuffer.Companion): RustBuffer.ByValue =
        RustBufferHelper.allocate(size.toLong())
}
