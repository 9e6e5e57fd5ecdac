/*
 * Places a tap area at "trigger" which, when "image" is non-empty, opens an overlay layout at
 * "location" showing the local copy of that image. On each tap the container first closes other
 * draw features, then a fresh overlay is built, added to the page, optionally made to close itself
 * on tap, and given any "subfeatures" in a nested container that is loaded and played at once.
 * rootContainer and featureContainer hold the newest overlay and its nested container, which
 * close() and pauseFeature use. A missing "trigger", "location" or "image" stops the constructor
 * before the tap area is added.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.view.View;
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

public class DrawFeature implements IFeature {

	Activity act;
	JSONObject feature;
	FeatureContainer parentFeatureContainer;
	/**
	 * Set only when an opened overlay has subfeatures; if a later overlay has none, the field
	 * keeps the container from the earlier one, and close() pauses that.
	 */
	FeatureContainer featureContainer;
	RelativeLayout parent;
	/**
	 * Null until the first tap; each tap overwrites it with the new overlay.
	 */
	RelativeLayout rootContainer;
    
	public DrawFeature(Activity _act, JSONObject _feature, FeatureContainer _featureContainer) {
		act = _act;
		feature = _feature;
		parentFeatureContainer = _featureContainer;
		parent = parentFeatureContainer.getContainer();
		
		try {
			String trigger = feature.getString("trigger");
		    // optString gives an empty string when the key is absent, so the overlay then does not
		    // close on tap.
		    String closeTrigger = feature.optString("closetrigger");
			Bounds bnds = Bounds.parseRect(trigger);
			View btn = new View(act);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bnds.width, bnds.height);
	    	params.topMargin = bnds.top;
	    	params.leftMargin = bnds.left;
	    	// The params are attached to the view itself because the later addView call passes
	    	// none.
	    	btn.setLayoutParams(params);
	    	
	    	String drawLocationStr = feature.getString("location");
	    	Bounds drawLocation = Bounds.parseRect(drawLocationStr);
	    	final String drawImageRemotePath = feature.getString("image");
	    	// The listener below needs this object, because inside the listener `this` is the
	    	// listener.
	    	final DrawFeature drawFeature = this;
	    	// An empty "image" leaves the feature with no tap area at all, since the button is
	    	// only added inside this branch.
	    	if (drawImageRemotePath.compareTo("") != 0) {
	    		btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						/* close all existing draw features */
						parentFeatureContainer.closeDrawFeatures(drawFeature);
						
						// Each tap makes a new overlay, sized and placed by the "location"
						// rectangle through margins.
						RelativeLayout draw = new RelativeLayout(act);
						rootContainer = draw;
				    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(drawLocation.width, drawLocation.height);
				    	params.topMargin = drawLocation.top;
				    	params.leftMargin = drawLocation.left;
				    	draw.setLayoutParams(params);
				    	
				    	// A non-numeric currEditionId throws NumberFormatException here, which
				    	// nothing in this handler catches.
				    	String drawImageLocalPath = Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId), drawImageRemotePath);
				    	BitmapLoader loader = new BitmapLoader(act, drawImageLocalPath, draw, null);
				    	BitmapLoadPool.loadBitmap(loader);
				    	
				    	parent.addView(draw);
				    	if (closeTrigger.compareTo("YES") ==0) {
				    		draw.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Only the view is removed; nested features are not paused and
									// rootContainer still refers to this overlay.
									parent.removeView(draw);
								}
							});
				    	}
				    	JSONArray subFeatures = feature.optJSONArray("subfeatures");
				    	if (subFeatures != null) {
				    		// The nested container is built on the overlay, so subfeature
				    		// rectangles are placed inside the overlay rather than on the page.
				    		featureContainer = new FeatureContainer(act, rootContainer);
				    		featureContainer.loadFeatures(subFeatures);
				    		featureContainer.playFeatures();
				    	}
				    	logAnalytics();
					}
				});
	    		parent.addView(btn);
	    	}
		}
		catch(JSONException e) { }
	}

	@Override
	public void playFeature() {
		
	}

	private void logAnalytics(){
		Map<String, String> values = ReadHistory.getInstance().getCurrentPageDetailsForAnalytics();
		AnalyticsEngine.getInstance(act).tagEvent(AnalyticsTags.DRAW_OPENED, values);
	}

	@Override
	public void pauseFeature() {
		// Pausing removes the overlay from the page instead of hiding it.
		close();
	}

	/**
	 * Removes only the most recently opened overlay, and pauses its nested features.
	 */
	public void close() {
		parent.removeView(rootContainer);
		if (featureContainer != null)
			featureContainer.pauseFeatures();
	}
}
