/*
 * Generic, so each local service hands back itself already typed and the connection needs no cast
 * when calling getService().
 */
package com.brilezo.guitarinstrumental.audio;

import android.os.Binder;

/** The binder a local service returns from onBind; the connection takes the service from it. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
