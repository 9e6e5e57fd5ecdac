/*
 * Builds a scroll view at "location" whose content is a layout of "contentsize" showing the local
 * copy of "image". The content scrolls vertically when it is taller than the view, otherwise
 * horizontally. Any "subfeatures" are loaded into a nested container built on the content layout,
 * so they scroll with the image, and playFeature and pauseFeature forward to that container. Both
 * scroll callbacks are empty, and this class registers itself with no scroll view.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.BitmapLoadPool;
import com.taldelia.pubplus.BitmapLoader;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.reader.Bounds;
import com.taldelia.pubplus.reader.FeatureContainer;
import com.taldelia.pubplus.reader.IFeature;
import com.taldelia.pubplus.reader.ReadHistory;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Panorama implements IFeature, HorizontalScrollViewListener, ScrollViewListener {

	Activity act;
	JSONObject feature;
	RelativeLayout parent;
	/**
	 * Set only when "subfeatures" exist; the constructor parameter of the same name hides it,
	 * hence the explicit this below.
	 */
	FeatureContainer featureContainer;
	/**
	 * Typed as FrameLayout so it can hold either of the two scroll view kinds chosen in the
	 * constructor.
	 */
	FrameLayout scroller;
	
	public Panorama(Activity _act, JSONObject _feature, FeatureContainer featureContainer) {
		act = _act;
		feature = _feature;
		parent = featureContainer.getContainer();
		
		try {
			String panoImageRemotePath = feature.getString("image");
			// getString throws rather than returning null, so the empty-string test is the one
			// that decides; an empty "image" adds nothing to the page.
			if(panoImageRemotePath != null && panoImageRemotePath.compareTo("") != 0) {
				String panoLocationStr = feature.getString("location");
		    	Bounds panoLocation = Bounds.parseRect(panoLocationStr);
		    	String contentSizeStr = feature.getString("contentsize");
		    	Bounds contentSize = Bounds.parseSize(contentSizeStr);
		    	// A 1024x700 view with 3000x700 content scrolls horizontally, with 1024x2000
		    	// content vertically; equal heights give horizontal.
		    	if(contentSize.height > panoLocation.height) {
		    		scroller = new ObservableScrollView(act);
		    	}
		    	else {
		    		scroller = new ObservableHorizontalScrollView(act);
		    	}
		    	RelativeLayout.LayoutParams scrollerParams = new RelativeLayout.LayoutParams(panoLocation.width, panoLocation.height);
		    	scrollerParams.topMargin = panoLocation.top;
		    	scrollerParams.leftMargin = panoLocation.left;
		    	parent.addView(scroller, scrollerParams);
		    	
		    	RelativeLayout contentView = new RelativeLayout(act);
		    	// The fixed content size sets the scroll range, which is the content size minus
		    	// the view size.
		    	RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(contentSize.width, contentSize.height);				
				contentParams.topMargin = 0;
				contentParams.leftMargin = 0;
				scroller.addView(contentView, contentParams);
				
				String panoImageLocalPath = Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId), panoImageRemotePath);
		    	BitmapLoader loader = new BitmapLoader(act, panoImageLocalPath, contentView, null);
		    	BitmapLoadPool.loadBitmap(loader);

		    	JSONArray subFeatures = feature.optJSONArray("subfeatures");
		    	if(subFeatures != null) {
		    		// The nested features are only loaded here; playFeature starts them later.
		    		FeatureContainer contentContainer = new FeatureContainer(act, contentView);
		    		contentContainer.loadFeatures(subFeatures);
		    		this.featureContainer = contentContainer;
		    	}

			}
		} 
		catch (JSONException e) { }
	}
	
	@Override
	public void playFeature() {
		if(featureContainer != null) {
			featureContainer.playFeatures();
		}	
	}

	private void logAnalytics(){
		Map<String, String> values = ReadHistory.getInstance().getCurrentPageDetailsForAnalytics();
		AnalyticsEngine.getInstance(act).tagEvent(AnalyticsTags.PANO_SWIPED, values);
	}

	@Override
	public void pauseFeature() {
		if(featureContainer != null) {
			featureContainer.pauseFeatures();
		}	
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
	}

	@Override
	public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x,
			int y, int oldx, int oldy) {
	}
}
