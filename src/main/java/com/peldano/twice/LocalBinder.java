package com.peldano.twice;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; it holds a weak reference to the bound service.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> service;

    public LocalBinder(final S service) {
        this.service = new WeakReference<S>(service);
    }
}
