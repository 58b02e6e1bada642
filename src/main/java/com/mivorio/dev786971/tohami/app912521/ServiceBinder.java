/*
 * Hands a bound client the service instance through a weak reference.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's own services: a bound client takes the service instance from it. The
 * reference is weak so that a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check the result
     * before using it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
