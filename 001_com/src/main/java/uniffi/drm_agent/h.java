package uniffi.drm_agent;

/**
 * Single-method interface taking a RustBuffer.ByValue and returning an Object, so it can be a
 * lambda target.
 */
public interface h {

    Object a(RustBuffer.ByValue byValue);
}
