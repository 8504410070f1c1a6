/*
 * Converts SessionInfo to and from a buffer in which each optional part is preceded by one flag
 * byte: 0 means absent and 1 means present. The active boolean is a single byte, and read treats
 * any nonzero value as true. ContentSettings is always present, but both of its fields are
 * optional, so each of them gets its own flag.
 */
package app.drm

import java.nio.ByteBuffer
import uniffi.drm_agent.RustBufferConverter
import uniffi.drm_agent.StringConverter

object SessionStateConverter : RustBufferConverter<SessionInfo> {
    override fun read(buf: ByteBuffer): SessionInfo =
        SessionInfo(
            active = buf.get().toInt() != 0,
            downloadInfo = if (buf.get().toInt() == 0) null else DownloadInfoConverter.read(buf),
            callbackSettings = if (buf.get().toInt() == 0) null else CallbackSettings(
                StringConverter.read(buf),
                DurationConverter.read(buf),
                if (buf.get().toInt() == 0) null else StringConverter.read(buf),
            ),
            contentSettings = ContentSettings(
                lastPlayedTime = if (buf.get().toInt() == 0) null else DurationConverter.read(buf),
                lastSyncedAt = if (buf.get().toInt() == 0) null else TimestampConverter.read(buf),
            ),
        )

    /**
     * Every optional field costs one flag byte whether or not it is present, so a session whose
     * four optional values are all null needs 1 + 4 = 5 bytes.
     */
    override fun allocationSize(value: SessionInfo) = 1UL +
            (value.downloadInfo?.let { DownloadInfoConverter.allocationSize(it) + 1UL } ?: 1UL) +
            (value.callbackSettings?.let { SessionSettingsConverter2.allocationSize(it) + 1UL } ?: 1UL) +
            (value.contentSettings.lastPlayedTime?.let { DurationConverter.allocationSize(it) + 1UL } ?: 1UL) +
            (value.contentSettings.lastSyncedAt?.let { TimestampConverter.allocationSize(it) + 1UL } ?: 1UL)

    override fun write(value: SessionInfo, buf: ByteBuffer) {
        buf.put(if (value.active) 1.toByte() else 0.toByte())

        value.downloadInfo?.let { downloadInfo -> buf.put(1); DownloadInfoConverter.write(downloadInfo, buf) } ?: buf.put(0)
        value.callbackSettings?.let { callbackSettings -> buf.put(1); SessionSettingsConverter2.write(callbackSettings, buf) } ?: buf.put(0)
        value.contentSettings.lastPlayedTime?.let { lastPlayedTime -> buf.put(1); DurationConverter.write(lastPlayedTime, buf) } ?: buf.put(0)
        value.contentSettings.lastSyncedAt?.let { lastSyncedAt -> buf.put(1); TimestampConverter.write(lastSyncedAt, buf) } ?: buf.put(0)
    }
}
