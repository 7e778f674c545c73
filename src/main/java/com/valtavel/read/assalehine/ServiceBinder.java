package com.valtavel.read.assalehine;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands the bound service to its clients.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
