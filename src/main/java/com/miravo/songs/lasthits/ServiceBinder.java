package com.miravo.songs.lasthits;

import android.os.Binder;

/** The Binder that a service's onBind returns: it hands the service itself to a bound client. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * The same object every time. Calls on it run on the caller's thread.
     */
    public T getService() {
        return service;
    }
}
