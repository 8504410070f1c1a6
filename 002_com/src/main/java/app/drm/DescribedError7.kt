/*
 * Exception holding one description, shown in its message as description=<text>.
 */
package app.drm

class DescribedError7(val description: String):DrmAgentException2(){
    override val message: String
        get() = "description=$description"
}
