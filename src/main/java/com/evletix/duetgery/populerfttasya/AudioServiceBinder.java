/*
 * Wraps a service in a binder so that a client bound to it can reach the instance.
 */
package com.evletix.duetgery.populerfttasya;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: it hands a bound client the service itself.
 */
public class AudioServiceBinder<T extends Service> extends Binder {
    /**
     * A weak reference, so the binder never keeps the service alive; get() returns null once the
     * service is collected.
     */
    public final WeakReference<T> service;

    public AudioServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
