/*
 * Checkbox preference that binds like the standard one, then lets its title text span several
 * lines when the bound row contains a title view.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{

	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(final PreferenceViewHolder viewholder)
	{
		// Calling the base binding first means the single-line change below is applied last on
		// each bind.
		super.onBindViewHolder(viewholder);
		// let the title wrap onto multiple lines
		TextView textView = (TextView)viewholder.findViewById(android.R.id.title);
		// Rows whose layout has no title view are left unchanged.
		if (textView != null)
			textView.setSingleLine(false);
	}
}
