/*
 * Lets a client bound in the same process reach the service object directly. Its get() returns
 * null once the service has been collected, so callers must check for that.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service in this process: it hands the service object itself to the client.
 */
public class LocalBinder<S> extends Binder
{
    /**
     * Weak, so a client that keeps the binder does not keep a destroyed service.
     */
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service)
    {
        this.serviceReference = new WeakReference<>(service);
    }
}
