/*
 * DrmAgentError for license errors; message renders as description=<description>.
 */
package app.model

class LicenseException(
    val description: String
): DrmAgentError() {
    override val message
        get() = "description=${ description }"
}
