/*
 * DrmAgentError for configuration errors; message renders as description=<description>.
 */
package app.model

class ConfigurationException(
    val description: String
): DrmAgentError() {
    override val message
        get() = "description=${ description }"
}
