package com.peldavo.nplayer.sdk

/**
 * A predicate function that matches event listeners by equality.
 *
 * This class is used in collection filters to find a specific event listener in a list.
 *
 * @property listener The listener to match against.
 */
internal class EventListenerMatcher(val listener: EventListener) : (EventListener) -> Boolean
{
    override fun invoke(arg: EventListener): Boolean
    {
        // Matching uses equals, so it follows EventListener's equality rather than identity.
        return arg == listener
    }
}
