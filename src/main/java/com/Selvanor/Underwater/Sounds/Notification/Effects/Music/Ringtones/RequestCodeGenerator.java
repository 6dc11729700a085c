/*
 * Gives each caller a distinct number across threads, counting up from 1001 for the life of the
 * process.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one on each call.
 */
final class RequestCodeGenerator
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator()
    {
    }

    static int next()
    {
        // Atomic, so two threads never receive the same code.
        return lastCode.incrementAndGet();
    }
}
