/*
 * What PlayerAgent.parseSubtitle takes from the binding: the loaded library, the bytes argument,
 * the subtitle-track list converter and the exception for failed calls.
 */
package app.support

import app.model.DrmAgentNative
import uniffi.drm_agent.RustBuffer
import uniffi.drm_agent.SubtitleTrackListConverter

internal object UniffiLibHolder {
    val lib = DrmAgentNative.libraryLazy
}

/** A byte string argument: i32 length, then the bytes. */
internal object FfiByteArray {
    fun lower(value: ByteArray): RustBuffer.ByValue {
        val buffer = RustBuffer.alloc((4 + value.size).toULong())
        buffer.asByteBuffer()!!.putInt(value.size).put(value)
        return buffer
    }
}

internal object FfiConverters {
    val trackDataSequence = SubtitleTrackListConverter
}

class InternalException(message: String) : Exception(message)
