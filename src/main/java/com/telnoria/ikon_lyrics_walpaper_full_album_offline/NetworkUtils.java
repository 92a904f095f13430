/*
 * Reports whether any non-loopback network interface is up. It inspects interface state only, not
 * whether a host can be reached, and gives false on a SocketException.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * @return true when a network interface other than loopback is up.
	 */
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null from getNetworkInterfaces is treated like an empty list.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
		}
		return false;
	}
}
