/*
 * Storage error whose message reads description= followed by its description.
 */
package app.model

class DrmAgentStorageException(val description: String) : DrmAgentError() {
    override val message: String
        get() = "description=$description"
}
