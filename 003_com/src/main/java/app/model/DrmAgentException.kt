/*
 * Plain exception carrying a message, unlike the DrmAgentError subclasses here.
 */
package app.model

class DrmAgentException(message: String) : Exception(message)
