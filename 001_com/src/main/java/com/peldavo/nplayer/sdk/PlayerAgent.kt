/*
 * Exposes a process-wide agent that passes raw subtitle bytes to the native library and converts
 * the returned track records into TextTrack and TextCue values. The native call reports its
 * outcome through a status object. The code checks it for success, then call error, then panic,
 * and raises any other status as an unknown code.
 */
package com.peldavo.nplayer.sdk

import app.support.FfiByteArray
import app.support.FfiConverters
import app.support.InternalException
import app.support.UniffiLibHolder
import uniffi.drm_agent.FfiConverterString
import uniffi.drm_agent.RustBuffer
import uniffi.drm_agent.UniffiRustCallStatus

class PlayerAgent {
    
    companion object {
        /**
         * The lazy wrapper is read at once, so the factory runs when the companion first
         * initializes. Because this is a var, the instance can be replaced.
         */
        var shared: PlayerAgent = lazy(PlayerAgentFactory).value
    }
    
    fun parseSubtitle(data: ByteArray): List<TextTrack> {
        val converter = FfiConverters.trackDataSequence
        val status = UniffiRustCallStatus()
        val buffer = UniffiLibHolder.lib.value.uniffi_drmagent_fn_func_drm_agent_parse_subtitle(FfiByteArray.lower(data), status)
        if (status.isSuccess()) {
            return converter.lift(buffer).map {
                TextTrack(label = it.label, language = it.language, mimeType = it.mimeType, cues = it.cues.map { cue ->
                    TextCue(cue.cueId, cue.startTime, cue.endTime, cue.text)
                })
            }
        }
        if (status.isError()) {
            // This call declares no error type, so the error buffer is only released.
            RustBuffer.free(status.error_buf)
            throw InternalException("Unexpected CALL_ERROR")
        }
        if (status.isPanic()) {
            if (status.error_buf.len > 0) {
                throw InternalException(FfiConverterString.lift(status.error_buf))
            }
            throw InternalException("Rust panic")
        }
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}
