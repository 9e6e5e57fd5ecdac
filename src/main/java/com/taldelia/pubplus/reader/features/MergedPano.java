/*
 * Stacks several Pano layers, one per "subfeatures" entry, and drives them from the last one. The
 * last layer's scroll view reports its scrolls here, and each lower layer is then scrolled to a
 * position scaled by the ratio of its acceleration to the top layer's, giving a parallax effect.
 * playFeature and pauseFeature forward to every layer in list order.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.reader.FeatureContainer;
import com.taldelia.pubplus.reader.IFeature;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MergedPano implements IFeature, ScrollViewListener {

	private Activity act;
	JSONObject feature;
	RelativeLayout parent;
	private ArrayList<IFeature> subFeatureList;
	private RelativeLayout container;
	
	public MergedPano(Activity _act, JSONObject _feature, FeatureContainer featureContainer) {
		act = _act;
		feature = _feature;
		parent = featureContainer.getContainer();
		subFeatureList = new ArrayList<IFeature>();
		
		container = new RelativeLayout(act);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		parent.addView(container, containerParams);
		
		try {
			JSONArray subFeatures = feature.getJSONArray("subfeatures");
			for(int i=0; i<subFeatures.length(); i++) {
				JSONObject subFeature = subFeatures.getJSONObject(i);
				// Each layer gets the outer container, so all are added to the same parent, and
				// later entries are drawn over earlier ones.
				Pano p = new Pano(act, subFeature, featureContainer);
				subFeatureList.add(p);	
				// The topmost layer's scrolling drives the others; a layer without its keys has no
				// scroller.
				if (i == subFeatures.length() - 1 && p.scroller != null) {
					p.scroller.setScrollViewListener(this);
				}
			}
		}
		catch(JSONException e) { }
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		Pano topMost = (Pano)subFeatureList.get(subFeatureList.size()-1);
		int topAcceleration = topMost.getAcceleration();
		// The loop starts below the top layer, which the user scrolls directly.
		for(int i=subFeatureList.size()-2; i >= 0; i--) {
			Pano p = (Pano)subFeatureList.get(i);
			int currAccel = p.getAcceleration();
			// Multiplying before dividing keeps integer precision: y 300, layer acceleration 2 and
			// top acceleration 3 give 200. A top acceleration of 0 throws ArithmeticException.
			int newPos = y*currAccel / topAcceleration;
			p.scrollTo(newPos);
		}
	}
	
	@Override
	public void playFeature() {
		for(int i=0; i<subFeatureList.size(); i++) {
			IFeature subFeature = subFeatureList.get(i);
			subFeature.playFeature();
		}	
	}

	@Override
	public void pauseFeature() {
		for(int i=0; i<subFeatureList.size(); i++) {
			IFeature subFeature = subFeatureList.get(i);
			subFeature.pauseFeature();
		}	
	}
}
