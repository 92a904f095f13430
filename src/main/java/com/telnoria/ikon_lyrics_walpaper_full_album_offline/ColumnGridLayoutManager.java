/*
 * Grid layout manager that, once attached to a RecyclerView, recomputes its column count from the
 * view's measured width. Attaching stores a weak reference and calls calculateSpanCount with the
 * current count. If the view has no width yet, a one-shot layout listener repeats the calculation
 * after measurement. On tablets the count is raised until columns come closest to the screen width
 * divided by the starting count; other devices keep it unchanged.
 */
package com.telnoria.ikon_lyrics_walpaper_full_album_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

	protected int spanCount;
	/**
	 * Holds no view until attached and is cleared on detach, so calculateSpanCount then returns
	 * its input unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(final Context context, final int columns)
	{
		super(context, columns);
	}

	protected final int calculateSpanCount(final int defaultCount)
	{
		int spanCount = defaultCount;
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
			return spanCount;
		if (recyclerView.getWidth() == 0)
		{
			// need to set the span count after the recyclerView is measured
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridSpanLayoutListener(recyclerView));
		} else
		{
			Context context = recyclerView.getContext();
			if (DisplayUtils.isTablet(context))
			{
				int actualWidth = recyclerView.getWidth();
				// Example: a starting count of 3 on a 1200-pixel screen gives a 400-pixel goal. A
				// 1600-pixel view gives 533 at 3 columns, 400 at 4 (difference 0) and 320 at 5,
				// whose larger difference stops the search at 4.
				int goalWidth = DisplayUtils.getScreenWidth(context) / defaultCount;
				int bestTestWidthDiff = Integer.MAX_VALUE;
				int bestTestSpanCount = defaultCount;
				int previousWidthDiff = Integer.MAX_VALUE;
				int testWidth = 0, testSpanCount = 0, testWidthDiff = 0;
				final int maxGridSize = 9;
				for (int offset = 0; offset < maxGridSize; offset++)
				{
					testSpanCount = defaultCount + offset;
					testWidth = actualWidth / testSpanCount;
					testWidthDiff = Math.abs(testWidth - goalWidth);
					if (testWidthDiff < bestTestWidthDiff)
					{
						bestTestWidthDiff = testWidthDiff;
						bestTestSpanCount = testSpanCount;
					} else if (testWidthDiff > previousWidthDiff)
					{
						// stop searching when it starts going the wrong way
						break;
					}
					previousWidthDiff = testWidthDiff;
				}
				spanCount = bestTestSpanCount;
			} else
			{
				// Handheld devices
			}
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(final RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(final int spanCount)
	{
		super.setSpanCount(spanCount);
		// Keeping the value lets later recalculations start from the count last applied.
		this.spanCount = spanCount;
	}

	protected final class GridSpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{

		private RecyclerView recyclerView;

		public GridSpanLayoutListener(final RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			// The listener removes itself first, so the span count is recalculated only on the
			// first layout pass after registration.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) (this.recyclerView.getLayoutManager())).setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
