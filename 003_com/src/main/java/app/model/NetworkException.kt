/*
 * DrmAgentException for network errors; message renders as description=<description>.
 */
package app.model

class NetworkException(
    val description: String
): DrmAgentException() {
    override val message
        get() = "description=${ description }"
}
