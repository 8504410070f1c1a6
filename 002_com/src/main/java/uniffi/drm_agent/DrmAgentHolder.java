/*
 * Declares an empty final class with no fields or methods; being final, it cannot be subclassed.
 */
package uniffi.drm_agent;

public final class DrmAgentHolder {}
