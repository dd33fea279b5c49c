/*
 * Wraps a service object so a client can cast the binder in onServiceConnected and call
 * getService, as PlaybackClient does for AudioService.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.os.Binder;

/**
 * Binder for a service that runs in the caller's own process: it hands back the service itself.
 */
public final class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
