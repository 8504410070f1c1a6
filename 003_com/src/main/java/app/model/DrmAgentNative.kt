/*
 * Loads the drm_agent native library through JNA once per process and rejects it unless it reports
 * the expected contract version and a checksum for every bound entry point. Callers read
 * libraryLazy, which runs loadLibrary on first access. loadLibrary maps the library onto the
 * UniffiLib interface and then queries it. A mismatch anywhere throws RuntimeException, so no
 * caller ever receives a library whose reported values differ from the constants below. Checks run
 * in a fixed order and stop at the first failure, so only one mismatch is reported even if several
 * exist.
 */
package app.model

import com.sun.jna.Native
import uniffi.drm_agent.UniffiLib
import uniffi.drm_agent.getLibraryName

/**
 * Singleton holder: all access to the binding should go through libraryLazy, because calling
 * loadLibrary directly repeats the load and every check each time.
 */
internal object DrmAgentNative {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads share one load. If
     * loadLibrary throws, nothing is cached and the next read starts over from the beginning.
     */
    internal val libraryLazy = lazy {
        // loadLibrary is the only initializer, so the first reader of libraryLazy.value sees
        // either its verified library or its exception.
        loadLibrary()
    }

    /**
     * Load JNA library and check compatibility and version
     */
    @Suppress("NAME_SHADOWING")
    fun loadLibrary(): UniffiLib {
        // getLibraryName supplies the name that JNA resolves, and Native.load fails before any
        // check if the library cannot be found or bound. The also block returns the same lib
        // unchanged once every comparison below passes.
        return (Native.load(getLibraryName(), UniffiLib::class.java)).also { lib ->
            if (lib.ffi_drmagent_uniffi_contract_version() != 26) {
                // The contract version is tested before any checksum, so a library reporting any
                // value other than 26 fails with this message and no checksum function is ever
                // called.
                throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
            }
            // Each block calls one checksum function of the library and compares its Short result
            // with a fixed constant. The first inequality throws, so the remaining checks never
            // run.
            if (lib.uniffi_drmagent_checksum_func_drm_agent_add_session_log() != (-24989).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_close_video_stream() != 23440.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_commit_offline_url() != 31872.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_detect_proxies_for_url() != (-21045).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_get_bookmarks() != 1193.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_get_device_id() != (-3709).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_get_download_url() != (-20811).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_get_host_url() != (-4910).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_get_localhost_url() != (-25072).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_get_session_result() != 1543.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_get_session_settings() != 9117.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            // Checks follow the alphabetical order of function names. Every checksum failure
            // carries the same message, so only the throwing line in the stack trace tells which
            // function mismatched.
            if (lib.uniffi_drmagent_checksum_func_drm_agent_init() != 26435.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_is_running() != (-11397).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_issue_auth_key() != (-24649).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_keepalive_session() != (-12703).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_notify_download_status() != 8153.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_notify_playback_finish() != (-27736).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_notify_playback_progress() != (-17472).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_offline_url_with_configurations() != (-9699).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_open_video_stream() != 13098.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_parse_subtitle() != 31188.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_restart() != 11019.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_send_offline_playback_logs() != 11735.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_set_device_id() != (-17874).toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_sign_session_request() != 14444.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_update_bookmarks() != 31361.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_update_current_position() != 25715.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            if (lib.uniffi_drmagent_checksum_func_drm_agent_update_duration() != 4252.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
            // This is the last check: reaching the end of the also block means every value
            // matched, and libraryLazy then caches the returned library.
            if (lib.uniffi_drmagent_checksum_func_drm_agent_url_with_access_token() != 11403.toShort()) {
                throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
            }
        }
    }
}
