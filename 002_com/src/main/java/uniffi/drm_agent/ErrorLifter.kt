package uniffi.drm_agent

import drm.DrmAgentErrorFactory
import app.drm.DrmAgentException2

// Lifts an error buffer returned by the Rust code into the agent's error type.
class DrmAgentErrorLifter : ErrorHandler {
    /**
     * Throws ClassCastException if the factory returns anything other than DrmAgentException2.
     */
    override fun lift(error_buf: RustBuffer.ByValue): Any {
        return DrmAgentErrorFactory.lift(error_buf) as DrmAgentException2
    }
}
