/*
 * Checks two custom controls under Robolectric. ColumnGridLayoutManager must keep its span count
 * on a phone but give a higher count on a tablet when laid out in a recycler twice the screen's
 * width. CustomCheckboxPreference must let a preference title wrap past one line.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
	/**
	 * Lays out a recycler twice the screen's width with a three column grid.
	 *
	 * @return the span count that the grid ends with.
	 */
	private int spanCountOfAWideRecycler()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(layoutManager);
		// Twice the screen's width gives a width-following grid room for more columns; the height
		// is fixed at 400 because only the width matters here.
		activity.setContentView(recyclerView, new ViewGroup.LayoutParams(2 * DisplayUtils.getScreenWidth(activity), 400));
		// Idling the main looper runs the pending layout pass, and the span count is read only
		// after it.
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager.getSpanCount();
	}

	@Test
	public void phoneGridKeepsTheGivenCount()
	{
		assertEquals(3, spanCountOfAWideRecycler());
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
	public void tabletGridFollowsTheRecyclersWidth()
	{
		// On this tablet configuration the span count is expected to be 6 for the recycler's
		// doubled width, where a phone keeps the given 3.
		assertEquals(6, spanCountOfAWideRecycler());
	}

	@Test
	public void checkboxPreferenceTitleWraps()
	{
		View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(android.support.v7.preference.R.layout.preference, null);
		TextView title = view.findViewById(android.R.id.title);
		// The stock support layout limits the title to one line before binding.
		assertEquals(1, title.getMaxLines());
		new CustomCheckboxPreference(RuntimeEnvironment.getApplication()).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		assertTrue(title.getMaxLines() > 1);
	}
}
