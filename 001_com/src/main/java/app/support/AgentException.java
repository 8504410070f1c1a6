/*
 * Abstract checked exception holding one static a_2 instance, created at class load.
 */
package app.support;

import uniffi.drm_agent.a_2;

public abstract class AgentException extends Exception {
    public static final a_2 errorConverter = new a_2();
}
