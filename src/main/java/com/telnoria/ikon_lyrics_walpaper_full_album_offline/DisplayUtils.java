package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.content.Context;

public final class DisplayUtils
{
	private DisplayUtils()
	{
	}

	/**
	 * @return true when the smallest screen width is at least 600dp.
	 */
	public static boolean isTablet(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * @return the display's width in pixels.
	 */
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
