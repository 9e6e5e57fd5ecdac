package com.taldelia.pubplus.storefront;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The issue tile's thumbnail. BitmapLoader fits the downloaded image into it.
 */
public class ThumbnailView extends ImageView {

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
