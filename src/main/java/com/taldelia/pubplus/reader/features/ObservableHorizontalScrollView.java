/*
 * Passes each horizontal scroll change to a single HorizontalScrollViewListener, after the base
 * class has handled the change. With no listener set, only the base class handles it.
 */
package com.taldelia.pubplus.reader.features;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll change to its HorizontalScrollViewListener.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {
	/**
	 * Null until setScrollViewListener is called; a later call replaces the listener.
	 */
	private HorizontalScrollViewListener scrollViewListener = null;

	public ObservableHorizontalScrollView(Context context) {
		super(context);
	}

	public void setScrollViewListener(HorizontalScrollViewListener listener) {
		scrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
