/*
 * A client bound in the same process casts the result of onBind to this type and calls getService
 * to reach the service directly.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import android.os.Binder;

/**
 * The binder that a service gives a client in its own process: it hands over the service itself.
 */
public class LocalBinder<S> extends Binder {
	private final S service;

	public LocalBinder(S service)
	{
		this.service = service;
	}

	public S getService()
	{
		return service;
	}
}
