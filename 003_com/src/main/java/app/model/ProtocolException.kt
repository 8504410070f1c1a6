/*
 * DrmAgentException for protocol errors; message renders as description=<description>.
 */
package app.model

class ProtocolException(
    val description: String
): DrmAgentException() {
    override val message
        get() = "description=${ description }"
}
