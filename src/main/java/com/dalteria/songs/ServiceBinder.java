package com.dalteria.songs;

import android.app.Service;
import android.os.Binder;

/**
 * The binder of the app's own services: it hands the bound service itself to its client.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    /**
     * Hands out the service object itself, which a client can use only in the same process.
     */
    public Service getService() {
        return service;
    }
}
