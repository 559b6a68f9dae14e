package com.healthcare.metallica.ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client a weak reference to its service, so the binder does not keep the
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service is gone, so a client must check each time it uses it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
