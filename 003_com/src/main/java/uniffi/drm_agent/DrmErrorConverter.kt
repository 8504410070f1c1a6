/*
 * Converts DrmAgentError values to and from a byte buffer for the UniFFI boundary. Each value is a
 * 4-byte integer tag that picks the error class, followed by that class's string fields. read
 * turns a tag from 1 to 16 back into the matching exception, and allocationSize reports how many
 * bytes write will need. write emits the tag and the UTF-8 text in the same order that read
 * consumes them. The three methods share one tag table, so a tag or field order changed in one
 * must be changed in the other two.
 */
package uniffi.drm_agent

import app.codec.CharsetEncoders
import app.model.BufferCopier
import app.model.DrmAgentError
import drm.AccessRightsExpiredError
import drm.DebuggingProxyDetectedError
import drm.DeviceLimitExceededError
import drm.LicenseCheckFailedError
import drm.LicenseNotFoundError
import drm.LicenseServerConnectionFailedError
import drm.MultipleConnectionsError
import drm.NetworkError
import drm.NoAccessRightsError
import drm.NoOfflineAccessRightsError
import drm.OfflineAccessRightsExpiredError
import drm.PlaybackLimitExceededError
import drm.SessionClosedError
import drm.SessionNotFoundError
import drm.UnauthorizedError
import drm.UnexpectedError
import app.model.PrefixSizes
import app.model.Sizes
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/**
 * The object has no fields, so one instance serves every call. In UniFFI's RustBuffer converter
 * pattern the buffer is allocated from allocationSize before write fills it, so write must never
 * emit more bytes than allocationSize reports.
 */
public object DrmErrorConverter : FfiConverterRustBuffer<DrmAgentError> {
    /**
     * read takes the tag first and then exactly the fields that tag's branch expects, so buf must
     * be positioned at the start of a value laid out the way write lays it out.
     */
    override fun read(buf: ByteBuffer): DrmAgentError {
        // getInt consumes 4 bytes and advances the position. If fewer than 4 bytes remain,
        // java.nio throws BufferUnderflowException before any branch is chosen. Tags start at 1,
        // so 0, negative values and anything above 16 fall through to the else branch.
        return when (buf.getInt()) {
            // Each single-string branch consumes the tag plus one string and leaves buf positioned
            // just after them, ready for whatever follows in the same buffer.
            1 -> LicenseNotFoundError(
                FfiConverterString.read(buf),
            )
            // Tags 2 and 4 both map to timeout classes, one from app.model and one from model.
            // Only the tag number picks the class, so swapping the two numbers would change which
            // exception type callers catch, and nothing would report an error.
            2 -> LicenseCheckFailedError(
                FfiConverterString.read(buf),
            )
            3 -> LicenseServerConnectionFailedError(
                FfiConverterString.read(buf),
            )
            4 -> SessionNotFoundError(
                FfiConverterString.read(buf),
            )
            // In the same way, 5 and 7 are two different storage classes, and 10 and 12 are two
            // different license classes. Each pairing must match the putInt value in the matching
            // branch of write.
            5 -> SessionClosedError(
                FfiConverterString.read(buf),
            )
            6 -> MultipleConnectionsError(
                FfiConverterString.read(buf),
            )
            7 -> DeviceLimitExceededError(
                FfiConverterString.read(buf),
            )
            8 -> UnauthorizedError(
                FfiConverterString.read(buf),
            )
            9 -> NoAccessRightsError(
                FfiConverterString.read(buf),
            )
            10 -> AccessRightsExpiredError(
                FfiConverterString.read(buf),
            )
            // Tags 11 and 15 are two distinct network classes, told apart only by their tag.
            11 -> NoOfflineAccessRightsError(
                FfiConverterString.read(buf),
            )
            12 -> OfflineAccessRightsExpiredError(
                FfiConverterString.read(buf),
            )
            13 -> PlaybackLimitExceededError(
                FfiConverterString.read(buf),
            )
            14 -> NetworkError(
                FfiConverterString.read(buf),
            )
            15 -> DebuggingProxyDetectedError(
                FfiConverterString.read(buf),
            )
            // Tag 16 is the only two-string variant. The first string read is the one write emits
            // from value.name, and the second is value.message. The constructor's parameter order
            // must therefore follow that sequence.
            16 -> UnexpectedError(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    // 4 bytes for the variant tag plus the length-prefixed UTF-8 string fields
    override fun allocationSize(value: DrmAgentError): ULong =
        when (value) {
            is LicenseNotFoundError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is LicenseCheckFailedError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is LicenseServerConnectionFailedError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is SessionNotFoundError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is SessionClosedError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is MultipleConnectionsError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is DeviceLimitExceededError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is UnauthorizedError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is NoAccessRightsError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is AccessRightsExpiredError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is NoOfflineAccessRightsError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is OfflineAccessRightsExpiredError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is PlaybackLimitExceededError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is NetworkError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is DebuggingProxyDetectedError -> Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), 4L).toULong()
            is UnexpectedError -> {
                // The total starts with the 4-byte tag plus the name field, so the tag is counted
                // only once for this variant.
                val nameSize = Sizes.add(PrefixSizes.forLength(value.name.length, 3L, 4L), 4L)
                // Adding the message field to nameSize gives tag + name + message, the same three
                // pieces that write emits, in the same order.
                Sizes.add(PrefixSizes.forLength(value.message.length, 3L, 4L), nameSize).toULong()
            }
        }

    /**
     * write puts bytes at buf's current position and advances it. The caller must supply a buffer
     * with at least allocationSize(value) bytes remaining, or putInt throws
     * BufferOverflowException partway through a value.
     */
    override fun write(value: DrmAgentError, buf: ByteBuffer) {
        // The branches test the runtime class of value. Each one writes its tag before its
        // strings, because read needs the tag to know which fields follow.
        when (value) {
            is LicenseNotFoundError -> {
                // Tag 1 must stay paired with LicenseNotFoundError in read. If the two drift
                // apart, the value decodes as a different error and nothing fails.
                buf.putInt(1)
                // REPORT is the java.nio action that treats malformed input, such as an unpaired
                // UTF-16 surrogate, as an error instead of substituting replacement bytes. A new
                // encoder is made for each string because a CharsetEncoder holds internal state
                // and is not meant for concurrent use.
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                // The encoded message lands directly after the 4-byte tag, which is where
                // FfiConverterString.read starts in the matching branch of read.
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is LicenseCheckFailedError -> {
                buf.putInt(2)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is LicenseServerConnectionFailedError -> {
                buf.putInt(3)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is SessionNotFoundError -> {
                // Tag 4 is the model-package timeout class, distinct from tag 2 above. Both
                // numbers must agree with read.
                buf.putInt(4)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is SessionClosedError -> {
                buf.putInt(5)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is MultipleConnectionsError -> {
                buf.putInt(6)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is DeviceLimitExceededError -> {
                buf.putInt(7)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is UnauthorizedError -> {
                buf.putInt(8)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is NoAccessRightsError -> {
                buf.putInt(9)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is AccessRightsExpiredError -> {
                // Tag 10 is the app.model license class, while tag 12 below is the model-package
                // class. Keep the two apart.
                buf.putInt(10)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is NoOfflineAccessRightsError -> {
                buf.putInt(11)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is OfflineAccessRightsExpiredError -> {
                buf.putInt(12)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is PlaybackLimitExceededError -> {
                buf.putInt(13)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is NetworkError -> {
                buf.putInt(14)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is DebuggingProxyDetectedError -> {
                buf.putInt(15)
                val encoded = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encoded, buf, encoded)
                Unit
            }
            is UnexpectedError -> {
                // Tag 16 is followed by two strings, name first and then message. read takes them
                // in this same order.
                buf.putInt(16)
                val encodedName = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.name, "run(...)")
                BufferCopier.copy(encodedName, buf, encodedName)
                // The message gets its own encoder and follows the name bytes immediately. This
                // matches the nameSize-then-message sum in allocationSize.
                val encodedMessage = CharsetEncoders.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, value.message, "run(...)")
                BufferCopier.copy(encodedMessage, buf, encodedMessage)
                Unit
            }
        }
    }
}
