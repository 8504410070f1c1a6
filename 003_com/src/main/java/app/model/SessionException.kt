/*
 * DrmAgentError for session errors; message renders as description=<description>.
 */
package app.model

class SessionException(
    val description: String
): DrmAgentError() {
    override val message
        get() = "description=${ description }"
}
