package app.support

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import uniffi.drm_agent.FfiConverterRustBuffer
import uniffi.drm_agent.FfiConverterString

/**
 * Each exception crosses the boundary as an Int tag from 1 to 15 followed by its string fields.
 * The tags in read and write must match each other and the peer's numbering.
 */
object ErrorConverter : FfiConverterRustBuffer<AgentException> {
    override fun read(buffer: ByteBuffer): AgentException {
        // The tag is read before any field. An unknown tag throws here, with only the 4 tag bytes
        // consumed.
        return when (buffer.getInt()) {
            1 -> DrmLicenseNotFound(FfiConverterString.read(buffer))
            2 -> DrmLicenseCheckFailed(FfiConverterString.read(buffer))
            3 -> DrmLicenseServerConnectionFailed(FfiConverterString.read(buffer))
            4 -> DrmSessionNotFound(FfiConverterString.read(buffer))
            5 -> DrmSessionClosed(FfiConverterString.read(buffer))
            6 -> DrmMultipleConnections(FfiConverterString.read(buffer))
            7 -> DrmDeviceLimitExceeded(FfiConverterString.read(buffer))
            8 -> DrmUnauthorized(FfiConverterString.read(buffer))
            9 -> DrmNoAccessRights(FfiConverterString.read(buffer))
            10 -> DrmAccessRightsExpired(FfiConverterString.read(buffer))
            11 -> DrmNoOfflineAccessRights(FfiConverterString.read(buffer))
            12 -> DrmOfflineAccessRightsExpired(FfiConverterString.read(buffer))
            13 -> DrmPlaybackLimitExceeded(FfiConverterString.read(buffer))
            14 -> DrmNetworkFailure(FfiConverterString.read(buffer))
            // Kotlin evaluates arguments left to right, so message is read before details, the
            // same order write emits them.
            15 -> DetailedError(FfiConverterString.read(buffer), FfiConverterString.read(buffer))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * This is an upper bound for reserving space, not the exact size. For the message "abc" it
     * reserves 4 + 4 + 9 = 17 bytes, while write uses 4 + 4 + 3 = 11. An empty message still needs
     * 8 bytes for the tag and the length prefix. A surrogate pair is 2 UTF-16 units and 4 UTF-8
     * bytes, which fits within the 6 reserved.
     */
    override fun allocationSize(value: AgentException): ULong {
        // A string needs a 4-byte length prefix plus at most 3 UTF-8 bytes per UTF-16 unit
        return when (value) {
            is DrmLicenseNotFound -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmLicenseCheckFailed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmLicenseServerConnectionFailed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmSessionNotFound -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmSessionClosed -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmMultipleConnections -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmDeviceLimitExceeded -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmUnauthorized -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmNoAccessRights -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmAccessRightsExpired -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmNoOfflineAccessRights -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmOfflineAccessRightsExpired -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmPlaybackLimitExceeded -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DrmNetworkFailure -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL)
                    )
            }

            is DetailedError -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        (4UL + value.message.length.toULong() * 3UL) +
                        (
                            4UL + value.details.length.toULong() * 3UL
                            )
                    )
            }
        }
    }

    /**
     * The buffer needs at least allocationSize bytes remaining, or a put throws
     * BufferOverflowException. Fields go out in the order read consumes them: tag, then
     * length-prefixed strings.
     */
    override fun write(value: AgentException, buffer: ByteBuffer) {
        // Strings are written as a length prefix followed by their UTF-8 bytes
        when (value) {
            is DrmLicenseNotFound -> {
                // The tag is written before encoding, so an encoding failure below leaves the tag
                // already in the buffer.
                buffer.putInt(1)
                // With REPORT, an unpaired surrogate makes encode throw CharacterCodingException
                // instead of writing replacement bytes.
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                // limit() is the encoded byte count, not message.length. For "é" it is 2 while the
                // length is 1.
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmLicenseCheckFailed -> {
                buffer.putInt(2)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmLicenseServerConnectionFailed -> {
                buffer.putInt(3)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmSessionNotFound -> {
                buffer.putInt(4)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmSessionClosed -> {
                buffer.putInt(5)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmMultipleConnections -> {
                buffer.putInt(6)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmDeviceLimitExceeded -> {
                buffer.putInt(7)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmUnauthorized -> {
                buffer.putInt(8)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmNoAccessRights -> {
                buffer.putInt(9)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmAccessRightsExpired -> {
                buffer.putInt(10)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmNoOfflineAccessRights -> {
                buffer.putInt(11)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmOfflineAccessRightsExpired -> {
                buffer.putInt(12)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmPlaybackLimitExceeded -> {
                buffer.putInt(13)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DrmNetworkFailure -> {
                buffer.putInt(14)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encoded.limit())
                buffer.put(encoded)
            }

            is DetailedError -> {
                // This tag must stay 15 to match the two-string branch in read.
                buffer.putInt(15)
                val encodedMessage = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.message))
                }
                buffer.putInt(encodedMessage.limit())
                buffer.put(encodedMessage)
                // Details get their own length prefix and follow the message bytes directly.
                val encodedDetails = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.details))
                }
                // The second prefix is what lets read find where details end, since nothing else
                // separates the two strings.
                buffer.putInt(encodedDetails.limit())
                buffer.put(encodedDetails)
            }
        }
    }

}
