/*
 * Defines a single-method contract for converting a by-value RustBuffer into a Java object.
 */
package uniffi.drm_agent;

public interface RustBufferLifter {
  /**
   * Returns an untyped Object, so callers must cast the result to the type they expect.
   */
  Object lift(RustBuffer.ByValue value);
}
