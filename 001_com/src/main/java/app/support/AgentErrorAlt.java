/*
 * Abstract type implementing d_2 that adds no fields or methods.
 */
package app.support;

import uniffi.drm_agent.d_2;

public abstract class AgentErrorAlt implements d_2 {
}
