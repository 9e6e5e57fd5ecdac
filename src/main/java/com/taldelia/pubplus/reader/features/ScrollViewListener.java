/*
 * Callback that receives a scroll view's new and previous offsets.
 */
package com.taldelia.pubplus.reader.features;

public interface ScrollViewListener
{

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
