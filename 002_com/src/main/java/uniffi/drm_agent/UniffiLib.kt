/*
 * Declares the drm_agent native entry points as a JNA Library interface, so each Kotlin method
 * binds to the exported symbol with the same name. The exported agent functions take RustBuffer
 * arguments and a UniffiRustCallStatus out-parameter that the caller inspects afterwards.
 * RustBuffer management functions serve RustBufferHelper. Future functions come in groups of four
 * per result type, each working on a Long handle. Checksum functions and the contract version take
 * no arguments at all and return plain numbers.
 */
package uniffi.drm_agent

import app.model.DrmAgentNative
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

internal interface UniffiLib : Library {
    companion object Companion{
        /**
         * Loaded on first access, through DrmAgentNative's contract and checksum checks. A missing
         * or mismatched library therefore shows up as an error at the first call, not when this
         * interface is loaded.
         */
        internal val INSTANCE: UniffiLib by DrmAgentNative.libraryLazy
    }

    /**
     * Every agent function declared here takes each argument as a RustBuffer.ByValue struct passed
     * by value. Each one reports failure only by filling uniffi_out_err, so the caller has to read
     * the status after every call. RustBufferHelper, for example, creates a new status object for
     * each call.
     */
    fun uniffi_drmagent_fn_func_drm_agent_add_session_log(`streamUrl`: RustBuffer.ByValue,`log`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * The return type is Unit, so the status is the only sign of failure. With code 1, the error
     * buffer is what DrmAgentErrorLifter lifts into DrmAgentException2. With code 2, the buffer
     * may carry a panic message, as RustBufferHelper.alloc expects.
     */
    fun uniffi_drmagent_fn_func_drm_agent_close_video_stream(`streamUrl`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    fun uniffi_drmagent_fn_func_drm_agent_commit_offline_url(`authKey`: RustBuffer.ByValue,`url`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * The returned buffer stays allocated until it is freed. FfiConverterString.lift and
     * RustBufferConverter.lift both free it after reading, so it must be lifted exactly once: a
     * second lift would free it a second time.
     */
    fun uniffi_drmagent_fn_func_drm_agent_get_bookmarks(`streamUrl`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_drmagent_fn_func_drm_agent_get_download_url(`authKey`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * The only parameter is the status; the result comes back in a RustBuffer and takes the same
     * lift-and-free path.
     */
    fun uniffi_drmagent_fn_func_drm_agent_get_localhost_url(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_drmagent_fn_func_drm_agent_get_host_url(uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Unit is returned here, so no value crosses this boundary and only the status is set.
     */
    fun uniffi_drmagent_fn_func_drm_agent_get_session_result(`streamUrl`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    fun uniffi_drmagent_fn_func_drm_agent_get_session_settings(`streamUrl`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * JNA passes arguments by position, not by name, so swapping userAgent and appDataDir here
     * would silently swap them in the native call.
     */
    fun uniffi_drmagent_fn_func_drm_agent_init(`userAgent`: RustBuffer.ByValue,`appDataDir`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * A raw Byte comes back instead of a Boolean, so converting it is up to the caller. The byte
     * only means something when the status reports success.
     */
    fun uniffi_drmagent_fn_func_drm_agent_is_running(uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    fun uniffi_drmagent_fn_func_drm_agent_issue_auth_key(`mode`: RustBuffer.ByValue,`url`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_drmagent_fn_func_drm_agent_keepalive_session(`streamUrl`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * This `status` argument is an ordinary input buffer and is separate from uniffi_out_err,
     * which carries the call outcome.
     */
    fun uniffi_drmagent_fn_func_drm_agent_notify_download_status(`authKey`: RustBuffer.ByValue,`url`: RustBuffer.ByValue,`status`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    fun uniffi_drmagent_fn_func_drm_agent_notify_playback_finish(`streamUrl`: RustBuffer.ByValue,`reason`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    fun uniffi_drmagent_fn_func_drm_agent_notify_playback_progress(`streamUrl`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    fun uniffi_drmagent_fn_func_drm_agent_offline_url_with_configurations(`url`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_drmagent_fn_func_drm_agent_open_video_stream(`url`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * The subtitle input arrives as a RustBuffer like every other argument, so binary data also
     * crosses as a struct passed by value.
     */
    fun uniffi_drmagent_fn_func_drm_agent_parse_subtitle(`bytes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Like get_host_url and is_running, it needs nothing but the status object.
     */
    fun uniffi_drmagent_fn_func_drm_agent_restart(uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    fun uniffi_drmagent_fn_func_drm_agent_set_device_id(`deviceId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * Two buffers are passed in the order streamUrl then range, and a buffer that must be lifted
     * and freed comes back.
     */
    fun uniffi_drmagent_fn_func_drm_agent_sign_session_request(`streamUrl`: RustBuffer.ByValue,`range`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun uniffi_drmagent_fn_func_drm_agent_update_bookmarks(`streamUrl`: RustBuffer.ByValue,`bookmarks`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    fun uniffi_drmagent_fn_func_drm_agent_update_current_position(`streamUrl`: RustBuffer.ByValue,`position`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    fun uniffi_drmagent_fn_func_drm_agent_update_duration(`streamUrl`: RustBuffer.ByValue,`duration`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    fun uniffi_drmagent_fn_func_drm_agent_url_with_access_token(`streamUrl`: RustBuffer.ByValue,`url`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * RustBufferHelper.alloc passes size.toLong(), so a ULong size of 2^63 arrives here as
     * -9223372036854775808.
     */
    fun ffi_drmagent_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun ffi_drmagent_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * RustBufferHelper.free pairs this with UnexpectedErrorLifter, so an error status from freeing
     * becomes a generic exception after its buffer is freed.
     */
    fun ffi_drmagent_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * The result comes back as a RustBuffer, so the caller keeps the returned value rather than
     * relying on the one passed in.
     */
    fun ffi_drmagent_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Polling takes no status; the native side reports progress by invoking the continuation
     * callback and passing callbackData back to identify the waiter.
     */
    fun ffi_drmagent_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    /**
     * Cancel and free take only the handle, so neither can report failure through a status.
     */
    fun ffi_drmagent_rust_future_cancel_u8(`handle`: Long, 
    ): Unit

    /**
     * After free, the handle must not be passed to poll, cancel or complete again.
     */
    fun ffi_drmagent_rust_future_free_u8(`handle`: Long, 
    ): Unit

    /**
     * The u8 result comes back in a signed Byte, so an unsigned 200 shows up as -56 and has to be
     * reinterpreted by the caller.
     */
    fun ffi_drmagent_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    fun ffi_drmagent_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_i8(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_i8(`handle`: Long, 
    ): Unit

    /**
     * The i8 variant also returns Byte, but no reinterpretation is needed because both sides are
     * signed.
     */
    fun ffi_drmagent_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    fun ffi_drmagent_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_u16(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_u16(`handle`: Long, 
    ): Unit

    /**
     * The u16 result is carried in a Short, so 40000 shows up as -25536 (40000 - 65536).
     */
    fun ffi_drmagent_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Short

    fun ffi_drmagent_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_i16(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_i16(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Short

    fun ffi_drmagent_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_u32(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_u32(`handle`: Long, 
    ): Unit

    /**
     * The u32 result is carried in an Int, so 3000000000 shows up as -1294967296 (3000000000 -
     * 4294967296).
     */
    fun ffi_drmagent_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Int

    fun ffi_drmagent_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_i32(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_i32(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Int

    fun ffi_drmagent_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_u64(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_u64(`handle`: Long, 
    ): Unit

    /**
     * The u64 result is carried in a Long, so 10000000000000000000 shows up as
     * -8446744073709551616 (subtracting 2^64).
     */
    fun ffi_drmagent_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    fun ffi_drmagent_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_i64(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_i64(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    fun ffi_drmagent_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_f32(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_f32(`handle`: Long, 
    ): Unit

    /**
     * Floating-point results map directly onto Float and Double, with no sign reinterpretation.
     */
    fun ffi_drmagent_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Float

    fun ffi_drmagent_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_f64(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_f64(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Double

    fun ffi_drmagent_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_pointer(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_pointer(`handle`: Long, 
    ): Unit

    /**
     * Results are handed back as a JNA Pointer, and nothing in this interface says how it is to be
     * released.
     */
    fun ffi_drmagent_rust_future_complete_pointer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer

    fun ffi_drmagent_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_rust_buffer(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_rust_buffer(`handle`: Long, 
    ): Unit

    /**
     * The buffer obtained here follows the same lift-and-free rule as direct calls, and the future
     * handle still needs its own free call.
     */
    fun ffi_drmagent_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun ffi_drmagent_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_cancel_void(`handle`: Long, 
    ): Unit

    fun ffi_drmagent_rust_future_free_void(`handle`: Long, 
    ): Unit

    /**
     * Completion yields no value, so the status is the only outcome of the future.
     */
    fun ffi_drmagent_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * Unlike the calls above, checksum functions take no status argument, so they can be called
     * without any error handling in place. Each one returns a single Short tied to one function
     * name.
     */
    fun uniffi_drmagent_checksum_func_drm_agent_add_session_log(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_close_video_stream(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_commit_offline_url(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_detect_proxies_for_url(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_get_device_id(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_get_localhost_url(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_send_offline_playback_logs(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_get_bookmarks(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_get_download_url(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_get_host_url(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_get_session_result(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_get_session_settings(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_init(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_is_running(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_issue_auth_key(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_keepalive_session(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_notify_download_status(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_notify_playback_finish(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_notify_playback_progress(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_offline_url_with_configurations(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_open_video_stream(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_parse_subtitle(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_restart(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_set_device_id(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_sign_session_request(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_update_bookmarks(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_update_current_position(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_update_duration(
    ): Short

    fun uniffi_drmagent_checksum_func_drm_agent_url_with_access_token(
    ): Short

    /**
     * The contract version is returned as an Int and, like the checksums, takes no status
     * argument.
     */
    fun ffi_drmagent_uniffi_contract_version(
    ): Int

}
