package com.mivorio.dev842139.app1061805;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder returned by AudioService/SoundboardService/AudioCacheService.onBind; holds its service weakly. */
public class ServiceBinder<S> extends Binder {
    /** Clients: (AudioService) binder.serviceRef.get(); may yield null after the service is gone. */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
