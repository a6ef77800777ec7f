package com.mivorio.dev627090.app651573;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client a reference to the local service.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * The reference is weak, so the binder never keeps the service alive, and get() returns null
	 * once the service is collected.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
