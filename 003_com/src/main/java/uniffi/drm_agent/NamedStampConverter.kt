/*
 * Converts DrmAgentSessionRequestSignature as its UTF-8 signature string followed by an 8-byte
 * timestamp, and read and write use that same order.
 */
package uniffi.drm_agent

import app.codec.CharsetEncoders
import app.model.BufferCopier
import app.model.DrmAgentSessionRequestSignature
import app.model.PrefixSizes
import app.model.Sizes
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

public object NamedStampConverter : FfiConverterRustBuffer<DrmAgentSessionRequestSignature> {
    override fun read(buf: ByteBuffer): DrmAgentSessionRequestSignature =
        DrmAgentSessionRequestSignature(
            signature =
                FfiConverterString.read(buf),
            timestamp =
                buf.getLong(),
        )

    // Length-prefixed UTF-8 signature plus 8 bytes for the timestamp
    override fun allocationSize(value: DrmAgentSessionRequestSignature) =
        Sizes.add(PrefixSizes.forLength(value.signature.length, 3L, 4L), 8L).toULong()

    override fun write(value: DrmAgentSessionRequestSignature, buf: ByteBuffer) {
        val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.signature, "run(...)")
        BufferCopier.copy(encoded, buf, encoded)
        // The ULong timestamp is stored through toLong, which keeps the bits. Values above
        // Long.MAX_VALUE therefore come back intact through read's toULong; for example,
        // ULong.MAX_VALUE is written as -1.
        buf.putLong(value.timestamp)
    }
}
