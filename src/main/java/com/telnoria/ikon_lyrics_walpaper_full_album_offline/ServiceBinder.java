package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.os.Binder;

/**
 * Hands a bound client of the package the service that it is bound to.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
