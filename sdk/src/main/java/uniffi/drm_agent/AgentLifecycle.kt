/*
 * Wrappers for the native functions the facade needs and 003's DrmAgentKt lacks: start-up,
 * device id, the local server's URL and the offline URL lookup. Same call path as DrmAgentKt.
 */
package uniffi.drm_agent

import app.model.DrmAgentError
import codec.RustBufferAllocator
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * REPORT makes encode throw on malformed input, such as an unpaired surrogate, instead of
 * replacing it. The buffer gets the encoded byte length, not the char count ("é" takes 2 bytes),
 * and the bytes are copied into it.
 */
private fun lowerString(value: String): RustBuffer.ByValue {
    val bytes = Charsets.UTF_8.newEncoder().run {
        onMalformedInput(CodingErrorAction.REPORT)
        encode(CharBuffer.wrap(value))
    }
    return RustBufferAllocator.allocate(bytes.limit(), RustBuffer).also { it.asByteBuffer()!!.put(bytes) }
}

/**
 * Every wrapper follows the same steps: a fresh status, the native call, then checkCallStatus,
 * which raises a failed status as an exception through DrmAgentError.errorHandler.
 */
public fun `init`(`userAgent`: String, `appDataDir`: String): Unit {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_init(lowerString(`userAgent`), lowerString(`appDataDir`), _status)
    checkCallStatus(DrmAgentError.errorHandler, _status)
}

public fun `setDeviceId`(`deviceId`: String): Unit {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_set_device_id(lowerString(`deviceId`), _status)
    checkCallStatus(DrmAgentError.errorHandler, _status)
}

public fun `getLocalhostUrl`(): String {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_get_localhost_url(_status)
    checkCallStatus(DrmAgentError.errorHandler, _status)
    // The native string is lifted only after the status check has passed.
    return StringConverter.lift(result)
}

public fun `offlineUrlWithConfigurations`(`url`: String): String {
    val _status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_drmagent_fn_func_drm_agent_offline_url_with_configurations(lowerString(`url`), _status)
    checkCallStatus(DrmAgentError.errorHandler, _status)
    return StringConverter.lift(result)
}
