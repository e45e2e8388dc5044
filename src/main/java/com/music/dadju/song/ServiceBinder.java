/*
 * Generic over the wrapped type, so AudioCacheServiceTest casts onBind's result to ServiceBinder
 * of AudioCacheService and takes the controller from it.
 */
package com.music.dadju.song;

import android.os.Binder;

/**
 * Hands the service that onBind wraps to a client bound in the same process.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
