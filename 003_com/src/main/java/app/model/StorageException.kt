/*
 * DrmAgentError for storage errors; message renders as description=<description>.
 */
package app.model

class StorageException(
    val description: String
): DrmAgentError() {
    override val message
        get() = "description=${ description }"
}
