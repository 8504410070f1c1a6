/*
 * DrmAgentException for storage errors; message renders as description=<description>.
 */
package app.model

class StorageException(
    val description: String
): DrmAgentException() {
    override val message
        get() = "description=${ description }"
}
