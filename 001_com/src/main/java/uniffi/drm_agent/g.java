/*
 * Final class with no members besides its implicit no-argument constructor.
 */
package uniffi.drm_agent;

public final class g {
}
