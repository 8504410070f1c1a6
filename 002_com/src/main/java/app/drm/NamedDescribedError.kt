/*
 * Exception carrying both a name and a description, reported in its message as name=<name>,
 * description=<description>.
 */
package app.drm

class NamedDescribedError(val name: String, val description: String): DrmAgentException2(){
    override val message: String
        get() = "name=$name, description=$description"
}
