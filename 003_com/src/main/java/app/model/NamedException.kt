/*
 * DrmAgentError with name and description; message renders as "name=a, description=b".
 */
package app.model

class NamedException(
    val name: String,
    val description: String
): DrmAgentError() {
    override val message
        get() = "name=${ name }, description=${ description }"
}
