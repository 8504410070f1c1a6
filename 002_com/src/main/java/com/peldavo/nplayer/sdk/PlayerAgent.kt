/*
 * Parses subtitle bytes through a native Rust library via its UniFFI bindings and maps the result
 * into TextTrack and TextCue values. parseSubtitle lowers the bytes and calls the native function
 * with a fresh call status. It then either lifts the returned buffer or turns the status into a
 * DrmAgentException.
 */
package com.peldavo.nplayer.sdk

import app.drm.DrmAgentException
import drm.FfiByteArrayConverter
import drm.FfiSubtitleConverter
import uniffi.drm_agent.RustBuffer
import uniffi.drm_agent.StringConverter
import uniffi.drm_agent.UniffiLib
import uniffi.drm_agent.UniffiRustCallStatus

class PlayerAgent {
    fun parseSubtitle(data: ByteArray): List<TextTrack> {
        val status = UniffiRustCallStatus()
        val buffer = UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_parse_subtitle(
            FfiByteArrayConverter.lower(data),
            status
        )
        if (status.isSuccess()) {
            return FfiSubtitleConverter.lift(buffer).map {
                TextTrack(
                    label = it.label,
                    language = it.language,
                    mimeType = it.mimeType,
                    cues = it.cues.map { TextCue(it.startTime, it.endTime, it.text, it.position) }
                )
            }
        }
        // Map a failed Rust call status to an exception
        if (!status.isError()) {
            // A panic carries its message in error_buf when that buffer is non-empty; otherwise a
            // generic message is thrown.
            if (status.isPanic()) {
                if (status.error_buf.len > 0L) {
                    throw DrmAgentException(StringConverter.lift(status.error_buf))
                }
                throw DrmAgentException("Rust panic")
            }
            throw DrmAgentException("Unknown rust call status: ${status.code}")
        }
        // Reaching here means the status is an error, so the error buffer is freed before
        // throwing.
        RustBuffer.free(status.error_buf)
        throw DrmAgentException("Unexpected CALL_ERROR")
    }

    companion object {
        /**
         * The lazy value is read at once, so the instance is created when the companion
         * initializes, and the var lets callers replace it.
         */
        var shared: PlayerAgent = lazy { PlayerAgent() }.value
    }
}
