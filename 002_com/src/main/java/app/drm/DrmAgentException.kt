/*
 * Exception subclass that carries only a message and no cause.
 */
package app.drm

class DrmAgentException(message: String) : Exception(message)
