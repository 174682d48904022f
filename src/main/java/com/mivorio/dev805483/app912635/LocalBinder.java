/*
 * All five fields are one WeakReference, so the binder a client holds does not keep the service
 * alive. get() returns null once the service is collected, and callers must check for that.
 */
package com.mivorio.dev805483.app912635;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services. It holds a weak reference to the service, readable
 * under each of the field names the screens use.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;
    public final WeakReference<S> serviceReference;
    public final WeakReference<S> service;
    public final WeakReference<S> reference;
    public final WeakReference<S> ref;

    public LocalBinder(S s) {
        serviceRef = new WeakReference<S>(s);
        serviceReference = serviceRef;
        service = serviceRef;
        reference = serviceRef;
        ref = serviceRef;
    }
}
