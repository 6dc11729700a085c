/*
 * Holds one static equality helper, and the private constructor keeps the class from being
 * instantiated.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe comparisons.
 */
final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /**
     * Returns true when both are null or the first equals the second.
     */
    static boolean equal(Object first, Object second)
    {
        // Uses the first object's equals, so the result follows that class's own equality rules.
        return first == null ? second == null : first.equals(second);
    }
}
