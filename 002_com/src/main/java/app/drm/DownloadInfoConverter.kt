/*
 * Converts DownloadInfo to and from its buffer layout: two durations, an enum tag, a key string,
 * two doubles and a token string. read, write and allocationSize must keep this same field order,
 * since nothing in the buffer marks where one field ends.
 */
package app.drm

import java.nio.ByteBuffer
import uniffi.drm_agent.RustBufferConverter
import uniffi.drm_agent.StringConverter

object DownloadInfoConverter : RustBufferConverter<DownloadInfo> {
    override fun read(buf: ByteBuffer): DownloadInfo {
        return DownloadInfo(
            position = DurationConverter.read(buf),
            duration = DurationConverter.read(buf),
            type = try {
                // Tags are one-based, so ordinal 0 travels as 1; a tag of 0 or one past the last
                // constant falls out of range and is rethrown below.
                DownloadType.values()[buf.getInt() - 1]
            } catch (e: IndexOutOfBoundsException) {
                throw RuntimeException("invalid enum value, something is very wrong!!", e)
            },
            key = StringConverter.read(buf),
            progress = buf.getDouble(),
            speed = buf.getDouble(),
            token = StringConverter.read(buf),
        )
    }

    /**
     * The 4 covers the type tag and each 8 covers one double, progress or speed.
     */
    override fun allocationSize(value: DownloadInfo): ULong =
        DurationConverter.allocationSize(value.position) + DurationConverter.allocationSize(value.duration) +
                4UL + StringConverter.allocationSize(value.key) + 8UL + 8UL +
                StringConverter.allocationSize(value.token)

    override fun write(value: DownloadInfo, buf: ByteBuffer) {
        DurationConverter.write(value.position, buf)
        DurationConverter.write(value.duration, buf)
        buf.putInt(value.type.ordinal + 1)
        StringConverter.write(value.key, buf)
        buf.putDouble(value.progress)
        buf.putDouble(value.speed)
        StringConverter.write(value.token, buf)
    }
}
