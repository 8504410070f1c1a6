/*
 * Converts DrmAgentSettings to and from the FFI byte buffer. read, allocationSize and write all
 * follow one field order: the capture flag, the watermark, the callback, then the two content
 * times. Each optional part is a presence byte, 0 or 1, followed by its value only when the byte
 * is 1. The three methods must change together, because a field read, sized or written out of step
 * shifts every field after it.
 */
package uniffi.drm_agent

import app.codec.CharsetEncoders
import app.model.BufferCopier
import app.model.DrmAgentCallbackSettings
import app.model.DrmAgentContentSettings
import app.model.DrmAgentSettings
import app.model.PrefixSizes
import app.model.Sizes

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

// Reads, sizes and writes `DrmAgentSettings` in the byte layout passed over the FFI;
// every optional field is preceded by a presence byte
object SessionConverter : FfiConverterRustBuffer<DrmAgentSettings> {
    /**
     * Kotlin evaluates the named constructor arguments in the order written, so each read consumes
     * bytes in the same order that write produced them.
     */
    override fun read(buf: ByteBuffer): DrmAgentSettings {
        return DrmAgentSettings(
            captureAllowed = buf.get().toInt() != 0,
            watermark = buf.takeIf { it.get().toInt() != 0 }?.run {
                PolicyConverter.read(this)
            },
            callback = buf.takeIf { it.get().toInt() != 0 }?.run {
                // Inside run, this is buf, so the url, interval and optional authorization are
                // read straight after the callback's presence byte.
                DrmAgentCallbackSettings(
                    url = StringConverter.read(this),
                    interval = DurationConverter.read(this),
                    authorization = takeIf { get().toInt() != 0 }?.let { StringConverter.read(this) }
                )
            },
            content = DrmAgentContentSettings(
                lastPlayedTime = buf.takeIf { it.get().toInt() != 0 }?.let {
                    DurationConverter.read(it)
                },
                lastSyncedAt = buf.takeIf { it.get().toInt() != 0 }?.let {
                    InstantConverter.read(it)
                }
            )
        )
    }

    /**
     * Example: two absent content times add 1 + 1 = 2 bytes, and two present ones add 13 + 13 =
     * 26, each 13 being a marker plus a 12-byte value.
     */
    override fun allocationSize(value: DrmAgentSettings): ULong {
        // Fields: captureAllowed, watermark, callback and content
        val fieldsSize = 1L + // captureAllowed: Boolean
                StandardWatermarkPolicyConverter.allocationSize(value.watermark) +
                (1L + // Object presence marker
                        value.callback.let { callback ->
                            if (callback == null) 0L
                            else Sizes.compute(callback.url.length, 3L, 4L) +
                                    12L + // interval
                                    (callback.authorization?.let {
                                        // A present authorization costs its encoded size plus its
                                        // own presence byte, and an absent one costs the byte
                                        // alone.
                                        PrefixSizes.add(Sizes.compute(it.length, 3L, 4L), 1L)
                                    } ?: 1L)
                        }) +
                // Presence marker alone, or marker and value
                ((if (value.content.lastPlayedTime == null) 1L else 13L) +
                        (if (value.content.lastSyncedAt == null) 1L else 13L))
        return fieldsSize.toULong()
    }

    override fun write(value: DrmAgentSettings, buf: ByteBuffer) {
        // Any nonzero byte reads back as true, but write only ever emits 1.
        buf.put(if (value.captureAllowed) 1 else 0)

        val watermark = value.watermark
        if (watermark == null) {
            buf.put(0)
        } else {
            buf.put(1)
            PolicyConverter.write(watermark, buf)
        }

        val callback = value.callback
        if (callback == null) {
            buf.put(0)
        } else {
            buf.put(1)
            // REPORT is passed so that malformed or unmappable characters are reported rather than
            // replaced.
            val urlBytes = CharsetEncoders.encode(
                Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, callback.url, "run(...)"
            )
            BufferCopier.copy(urlBytes, buf, urlBytes)
            DurationConverter.write(callback.interval, buf)
            val authorization = callback.authorization
            if (authorization == null) {
                buf.put(0)
            } else {
                buf.put(1)
                val authorizationBytes = CharsetEncoders.encode(
                    Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, authorization, "run(...)"
                )
                BufferCopier.copy(authorizationBytes, buf, authorizationBytes)
            }
        }

        val lastPlayedTime = value.content.lastPlayedTime
        if (lastPlayedTime == null) {
            buf.put(0)
        } else {
            buf.put(1)
            DurationConverter.write(lastPlayedTime, buf)
        }

        val lastSyncedAt = value.content.lastSyncedAt
        if (lastSyncedAt == null) {
            buf.put(0)
        } else {
            buf.put(1)
            InstantConverter.write(lastSyncedAt, buf)
        }
    }
}
