/*
 * Pairs a signature string with an unsigned timestamp for a session request.
 */
package app.model

data class DrmAgentSessionRequestSignature(val signature: String, val timestamp: Long)
