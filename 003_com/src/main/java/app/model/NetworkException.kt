/*
 * DrmAgentError for network errors; message renders as description=<description>.
 */
package app.model

class NetworkException(
    val description: String
): DrmAgentError() {
    override val message
        get() = "description=${ description }"
}
