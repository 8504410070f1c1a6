/*
 * Serializes a DrmAgentSubtitleCue as an optional cueId, then the start and end times, then the
 * text, through a static write that needs no instance.
 */
package uniffi.drm_agent

import app.codec.CharsetEncoders
import app.model.BufferCopier
import app.model.DrmAgentSubtitleCue

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

abstract class RecordWriter : FfiConverter<DrmAgentSubtitleCue, ByteBuffer> {
    companion object {
        @JvmStatic
        fun write(value: DrmAgentSubtitleCue, buf: ByteBuffer) {
            // An absent cueId is a single 0 byte, and a present one is a 1 followed by its UTF-8
            // bytes.
            if (value.cueId == null) {
                buf.put(0)
            } else {
                buf.put(1)
                val cueIdBytes = CharsetEncoders.encode(
                    Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.cueId!!, "run(...)"
                )
                BufferCopier.copy(cueIdBytes, buf, cueIdBytes)
            }
            DurationConverter.write(value.startTime, buf)
            DurationConverter.write(value.endTime, buf)
            val textBytes = CharsetEncoders.encode(
                Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.text, "run(...)"
            )
            BufferCopier.copy(textBytes, buf, textBytes)
        }
    }
}
