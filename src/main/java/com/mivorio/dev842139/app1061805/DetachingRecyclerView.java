/*
 * A RecyclerView that lets go of its adapter whenever it is detached from its window.
 */
package com.mivorio.dev842139.app1061805;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Swapping in a null adapter with true unregisters this view from the old adapter and
		// recycles its item views, so the adapter keeps no link to a detached view.
		swapAdapter(null, true);
	}
}
