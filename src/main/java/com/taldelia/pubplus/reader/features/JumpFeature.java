/*
 * Places a transparent tap area at "trigger" whose tap casts the hosting activity to
 * ReaderActivity and calls jumpTo with the article and page read from the feature, then logs an
 * analytics event. Both numbers are parsed once when the feature is built.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.reader.Bounds;
import com.taldelia.pubplus.reader.FeatureContainer;
import com.taldelia.pubplus.reader.IFeature;
import com.taldelia.pubplus.reader.ReadHistory;
import com.taldelia.pubplus.reader.ReaderActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JumpFeature implements IFeature {

	Activity act;
	JSONObject feature;
	RelativeLayout parent;
	
	public JumpFeature(Activity _act, JSONObject _feature, FeatureContainer featureContainer) {
		act = _act;
		feature = _feature;
		parent = featureContainer.getContainer();
		
		try {
			String trigger = feature.getString("trigger");
			Bounds bnds = Bounds.parseRect(trigger);
			View btn = new View(act);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bnds.width, bnds.height);
	    	params.topMargin = bnds.top;
	    	params.leftMargin = bnds.left;
	    	btn.setLayoutParams(params);
	    	
	    	// "article" is passed as given while "page" is reduced by one: article "4" and page
	    	// "3" give jumpTo(4, 2). A non-numeric value throws NumberFormatException, which the
	    	// JSONException catch does not cover.
	    	final int targetArticle = Integer.parseInt(feature.getString("article"));
	    	final int targetPage = Integer.parseInt(feature.getString("page")) - 1;
	    	
	    	btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast requires the hosting activity to be a ReaderActivity; any other
					// activity throws ClassCastException on tap.
					ReaderActivity mainAct = (ReaderActivity)act;
					mainAct.jumpTo(targetArticle, targetPage);
					
					logAnalytics();
				}
			});
	    	
	    	parent.addView(btn);
		}
		catch(JSONException e) { }
	}

	@Override
	public void playFeature() {
		
	}

	private void logAnalytics(){
		Map<String, String> values = ReadHistory.getInstance().getCurrentPageDetailsForAnalytics();
		AnalyticsEngine.getInstance(act).tagEvent(AnalyticsTags.JUMP_TAPPED, values);
	}

	@Override
	public void pauseFeature() {
		
	}
}
