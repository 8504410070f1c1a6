/*
 * DrmAgentException for configuration errors; message renders as description=<description>.
 */
package app.model

class ConfigurationException(
    val description: String
): DrmAgentException() {
    override val message
        get() = "description=${ description }"
}
