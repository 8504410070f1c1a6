/*
 * DrmAgentError for timeouts; message renders as description=<description>.
 */
package app.model

class TimeoutException(
    val description: String
): DrmAgentError() {
    override val message
        get() = "description=${ description }"
}
