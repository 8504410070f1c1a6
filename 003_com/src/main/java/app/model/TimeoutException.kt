/*
 * DrmAgentException for timeouts; message renders as description=<description>.
 */
package app.model

class TimeoutException(
    val description: String
): DrmAgentException() {
    override val message
        get() = "description=${ description }"
}
