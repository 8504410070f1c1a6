/*
 * DrmAgentError for protocol errors; message renders as description=<description>.
 */
package app.model

class ProtocolException(
    val description: String
): DrmAgentError() {
    override val message
        get() = "description=${ description }"
}
