/*
 * DrmAgentException for license errors; message renders as description=<description>.
 */
package app.model

class LicenseException(
    val description: String
): DrmAgentException() {
    override val message
        get() = "description=${ description }"
}
