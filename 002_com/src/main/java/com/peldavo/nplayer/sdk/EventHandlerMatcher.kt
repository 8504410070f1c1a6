package com.peldavo.nplayer.sdk

/**
 * A predicate function that matches event handlers by equality.
 *
 * This class is used in collection filters to find a specific event handler in a list.
 *
 * @property handler The handler to match against.
 */
 internal class EventHandlerMatcher(val handler: EventHandler) : (EventHandler) -> Boolean
{
    override fun invoke(arg: EventHandler): Boolean
    {
        // Matching uses equals, so it follows EventHandler's equality rather than identity.
        return arg == handler
    }
}
