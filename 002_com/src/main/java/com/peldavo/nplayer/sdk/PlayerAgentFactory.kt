/*
 * A no-argument function object that builds a fresh PlayerAgent on each call.
 */
package com.peldavo.nplayer.sdk

object PlayerAgentFactory: () -> PlayerAgent {
    override fun invoke(): PlayerAgent {
        return PlayerAgent()
    }
}
