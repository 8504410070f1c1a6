/*
 * DrmAgentException for session errors; message renders as description=<description>.
 */
package app.model

class SessionException(
    val description: String
): DrmAgentException() {
    override val message
        get() = "description=${ description }"
}
