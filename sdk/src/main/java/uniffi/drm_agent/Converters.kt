/*
 * Converters the binding names but no part holds: durations, timestamps, the argument enums,
 * bookmark and subtitle-track lists, the optional watermark, and the other names the wrappers use
 * for the string, session-settings and session-log converters.
 */
package uniffi.drm_agent

import app.model.AuthMode
import app.model.DownloadStatusCallback
import app.model.DrmAgentSubtitleCue
import app.model.DrmAgentSubtitleTrack
import app.model.DrmAgentWatermarkSettings
import java.nio.ByteBuffer
import java.time.Duration
import java.time.Instant

typealias Bookmark = app.model.DrmAgentBookmark
/**
 * StringConverter and BufferedStringConverter both resolve to the same FfiConverterString object,
 * so the two names read and write identical bytes.
 */
typealias StringConverter = FfiConverterString
typealias BufferedStringConverter = FfiConverterString
typealias DurationConverter = FfiConverterDuration
typealias InstantConverter = FfiConverterTimestamp
typealias SessionSettingsConverter = SessionConverter
typealias PlaybackStateConverter = TimedEventConverter

/**
 * A duration takes 12 bytes: an i64 count of whole seconds, then an i32 of nanoseconds. For
 * example, 1.5 s is written as 1 and 500000000. Negative durations are refused in both directions.
 */
object FfiConverterDuration : FfiConverterRustBuffer<Duration> {
    override fun read(buf: ByteBuffer): Duration {
        val seconds = buf.getLong()
        // The nanoseconds are read as a signed Int and widened. Duration.ofSeconds folds any
        // overflow of the nanoseconds into the seconds.
        val nanoseconds = buf.getInt().toLong()
        if (seconds < 0) {
            throw IllegalArgumentException("Duration exceeds minimum or maximum value supported by uniffi")
        }
        return Duration.ofSeconds(seconds, nanoseconds)
    }

    /**
     * This size is fixed: 8 bytes of seconds plus 4 bytes of nanoseconds, whatever the value.
     */
    override fun allocationSize(value: Duration) = 12UL

    override fun write(value: Duration, buf: ByteBuffer) {
        if (value.seconds < 0) {
            throw IllegalArgumentException("Invalid duration, must be non-negative")
        }
        buf.putLong(value.seconds)
        buf.putInt(value.nano)
    }
}

/**
 * A timestamp is an offset from the epoch in sign-and-magnitude form. The seconds carry the sign,
 * and the nanoseconds belong to the magnitude. For example, 1.5 s before the epoch is written as
 * -1 and 500000000, not as Instant's own -2 and 500000000.
 */
object FfiConverterTimestamp : FfiConverterRustBuffer<Instant> {
    override fun read(buf: ByteBuffer): Instant {
        val seconds = buf.getLong()
        val nanoseconds = buf.getInt().toLong()
        // Only the seconds may be negative. A negative nanosecond field cannot come from write, so
        // it is rejected.
        if (nanoseconds < 0) {
            throw IllegalArgumentException("Instant nanoseconds exceed minimum or maximum supported by uniffi")
        }
        // A negative second count is mirrored back. Reading -1 and 500000000 subtracts 1.5 s from
        // the epoch, which undoes write.
        return if (seconds >= 0) {
            Instant.EPOCH.plus(Duration.ofSeconds(seconds, nanoseconds))
        } else {
            Instant.EPOCH.minus(Duration.ofSeconds(-seconds, nanoseconds))
        }
    }

    override fun allocationSize(value: Instant) = 12UL

    override fun write(value: Instant, buf: ByteBuffer) {
        var epochOffset = Duration.between(Instant.EPOCH, value)
        var sign = 1
        // Negating first makes both parts the magnitude, so the nanoseconds written are never
        // negative.
        if (epochOffset.isNegative()) {
            sign = -1
            epochOffset = epochOffset.negated()
        }
        buf.putLong(sign * epochOffset.seconds)
        buf.putInt(epochOffset.nano)
    }
}

/**
 * Enum values go over the wire 1-based, as ordinal + 1, so reordering AuthMode's constants changes
 * their wire values. Reading 0 or a number past the last constant gives an out-of-range index.
 * That is rethrown as a RuntimeException.
 */
object AuthModeConverter : FfiConverterRustBuffer<AuthMode> {
    override fun read(buf: ByteBuffer): AuthMode =
        try {
            AuthMode.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: AuthMode) = 4UL

    override fun write(value: AuthMode, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}

/**
 * This uses the same 1-based ordinal scheme as AuthModeConverter: the first DownloadStatusCallback
 * constant is 1 on the wire.
 */
object DownloadStatusConverter : FfiConverterRustBuffer<DownloadStatusCallback> {
    override fun read(buf: ByteBuffer): DownloadStatusCallback =
        try {
            DownloadStatusCallback.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: DownloadStatusCallback) = 4UL

    override fun write(value: DownloadStatusCallback, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}

/**
 * Option<String>: one byte 0 (none) or 1 followed by the length-prefixed string.
 */
object FfiConverterOptionalString : FfiConverterRustBuffer<String?> {
    /**
     * Only a presence byte of 0 means null. Any other byte value is read as present and followed
     * by the string.
     */
    override fun read(buf: ByteBuffer): String? = if (buf.get().toInt() == 0) null else FfiConverterString.read(buf)

    /**
     * This is an upper bound, not the exact size: it reserves 3 UTF-8 bytes per UTF-16 char. For
     * example, "héllo" reserves 1 + 4 + 15 = 20 bytes but writes 11. The surplus is harmless
     * because the buffer's len is taken from the bytes actually written.
     */
    override fun allocationSize(value: String?): ULong =
        if (value == null) 1UL else 1UL + 4UL + value.length.toULong() * 3UL

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            val bytes = value.toByteArray(Charsets.UTF_8)
            // The length prefix is the UTF-8 byte count, not value.length.
            buf.putInt(bytes.size)
            buf.put(bytes)
        }
    }
}

/**
 * Vec<Bookmark>: an i32 count, then each bookmark's optional title and position.
 */
object BookmarkListConverter : FfiConverterRustBuffer<List<Bookmark>> {
    /**
     * The i32 count sizes the list, and entries are read in order. Each entry is read as title
     * then position, which must match the order in write. A negative count makes List throw.
     */
    override fun read(buf: ByteBuffer): List<Bookmark> = List(buf.getInt()) {
        Bookmark(title = FfiConverterOptionalString.read(buf), position = FfiConverterDuration.read(buf))
    }

    /**
     * The 12 bytes added per bookmark are the fixed size of its duration.
     */
    override fun allocationSize(value: List<Bookmark>): ULong =
        4UL + value.sumOf { FfiConverterOptionalString.allocationSize(it.title) + 12UL }

    override fun write(value: List<Bookmark>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterOptionalString.write(it.title, buf)
            FfiConverterDuration.write(it.position, buf)
        }
    }
}

/**
 * Vec<SubtitleTrack>: each track's optional label and language, its MIME type and its cues.
 */
object SubtitleTrackListConverter : FfiConverterRustBuffer<List<DrmAgentSubtitleTrack>> {
    /**
     * Each track is read as label, language, MIME type, then an i32 cue count. Each cue is read as
     * id, start, end, then text. Whatever writes the cues must keep that order.
     */
    override fun read(buf: ByteBuffer): List<DrmAgentSubtitleTrack> = List(buf.getInt()) {
        DrmAgentSubtitleTrack(
            label = FfiConverterOptionalString.read(buf),
            language = FfiConverterOptionalString.read(buf),
            mimeType = FfiConverterString.read(buf),
            cues = ArrayList(List(buf.getInt()) {
                DrmAgentSubtitleCue(
                    cueId = FfiConverterOptionalString.read(buf),
                    startTime = FfiConverterDuration.read(buf),
                    endTime = FfiConverterDuration.read(buf),
                    text = FfiConverterString.read(buf)
                )
            })
        )
    }

    /**
     * This is an upper bound per track: two optional strings, plus 4 + 3 bytes per char for the
     * MIME type, plus 4 for the cue count. Each cue adds its optional id, 24 bytes for its two
     * durations, and 4 + 3 bytes per char of text.
     */
    override fun allocationSize(value: List<DrmAgentSubtitleTrack>): ULong = 4UL + value.sumOf { track ->
        FfiConverterOptionalString.allocationSize(track.label) + FfiConverterOptionalString.allocationSize(track.language) +
            4UL + track.mimeType.length.toULong() * 3UL + 4UL +
            track.cues.sumOf { FfiConverterOptionalString.allocationSize(it.cueId) + 24UL + 4UL + it.text.length.toULong() * 3UL }
    }

    override fun write(value: List<DrmAgentSubtitleTrack>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { track ->
            FfiConverterOptionalString.write(track.label, buf)
            FfiConverterOptionalString.write(track.language, buf)
            // The MIME type is written inline as an i32 UTF-8 byte length followed by the bytes.
            // The size estimate above assumes this layout.
            val mimeType = track.mimeType.toByteArray(Charsets.UTF_8)
            buf.putInt(mimeType.size)
            buf.put(mimeType)
            buf.putInt(track.cues.size)
            track.cues.forEach { RecordWriter.write(it, buf) }
        }
    }
}

/**
 * Size of Option<WatermarkSettings>: the presence byte, plus the record when there is one.
 */
object StandardWatermarkPolicyConverter {
    /**
     * The leading 1 is the presence byte. A non-null record adds its own size, converted to Long.
     */
    fun allocationSize(value: DrmAgentWatermarkSettings?): Long =
        1L + (value?.let { PolicyConverter.allocationSize(it).toLong() } ?: 0L)
}
