/*
 * Loads the native drm_agent library through JNA and checks it against these bindings before
 * handing it back. It implements a no-argument function returning UniffiLib, so it can be passed
 * wherever such a factory is expected. Each call to invoke loads the library and compares its
 * contract version with 26. It then asks each exported checksum function for its value and
 * compares it with a fixed short. The first mismatch throws a RuntimeException, and no UniffiLib
 * is returned.
 */
package app.drm

import com.sun.jna.Native
import uniffi.drm_agent.DrmAgentKt2
import uniffi.drm_agent.UniffiLib

object UniffiLibLoader : () -> UniffiLib {
    override fun invoke(): UniffiLib {
        // The library name comes from the system property
        // uniffi.component.drm_agent.libraryOverride when it is set, otherwise from drmagent. The
        // property is read while holding the lock on the DrmAgentKt2 class object.
        val libraryName = synchronized(DrmAgentKt2::class.java) {
            System.getProperty("uniffi.component.drm_agent.libraryOverride") ?: "drmagent"
        }
        // Native.load maps the UniffiLib interface onto the loaded library. If the library cannot
        // be found this call throws, while a missing symbol fails only when that function is first
        // called below.
        val uniffiLib: UniffiLib = Native.load(
            libraryName,
            UniffiLib::class.java
        )

        // The contract version is compared before any checksum, so a library built for another
        // contract fails with its own message rather than a checksum one.
        val scaffoldingContractVersion = uniffiLib.ffi_drmagent_uniffi_contract_version()
        val bindingsContractVersion = 26
        if (bindingsContractVersion != scaffoldingContractVersion) {
            throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
        }
        // Each checksum function returns a short that must equal the constant here. Negative
        // constants are written as (-n).toShort() because a Kotlin Int literal needs an explicit
        // conversion to Short. A failure stops the sequence, so later checksums are never queried.
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_add_session_log() != (-24989).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        // The 24 checks follow the function names in alphabetical order, which makes a missing or
        // duplicated check easy to spot when the list changes.
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_close_video_stream() != 23440.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_commit_offline_url() != 31872.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_get_bookmarks() != 1193.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_get_download_url() != (-20811).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_get_host_url() != (-4910).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_get_session_result() != 1543.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_get_session_settings() != 9117.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_init() != 26435.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_is_running() != (-11397).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_issue_auth_key() != (-24649).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_keepalive_session() != (-12703).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_notify_download_status() != 8153.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_notify_playback_finish() != (-27736).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_notify_playback_progress() != (-17472).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_offline_url_with_configurations() != (-9699).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_open_video_stream() != 26650.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_parse_subtitle() != 31188.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_restart() != 11019.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_set_device_id() != (-17874).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_update_bookmarks() != 31361.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_update_current_position() != 25715.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_update_duration() != 4252.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffiLib.uniffi_drmagent_checksum_func_drm_agent_url_with_access_token() != 11403.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }

        // This is reached only when the contract version and all 24 checksums matched, and it
        // returns the instance that Native.load produced.
        return uniffiLib;
    }
}
