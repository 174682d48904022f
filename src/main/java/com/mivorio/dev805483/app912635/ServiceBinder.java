/*
 * Generic LocalBinder subclass that passes the service instance to its constructor and adds
 * nothing.
 */
package com.mivorio.dev805483.app912635;

/**
 * The binder AudioService and AudioCacheService return from onBind; the fields are in LocalBinder.
 */
public class ServiceBinder<S> extends LocalBinder<S> {
    public ServiceBinder(S s) {
        super(s);
    }
}
