/*
 * Shows a web page over a rectangle of the reader's feature container while the feature plays, and
 * takes it away when paused. playFeature reads "url" and "location" from the feature JSON and acts
 * only when both are non-empty: it parses the location into Bounds, adds a new WebView sized and
 * offset by those bounds, and loads the URL. pauseFeature removes and destroys that view and
 * clears the field, so each play builds a fresh one.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.reader.Bounds;
import com.taldelia.pubplus.reader.FeatureContainer;
import com.taldelia.pubplus.reader.IFeature;

import org.json.JSONObject;

public class WebOverScreenFeature implements IFeature {

	Activity act;
	JSONObject feature;
	RelativeLayout parent;
	WebView webView;
	
	public WebOverScreenFeature(Activity _act, JSONObject _feature,FeatureContainer featureContainer) {

		act=_act;
		feature=_feature;
		parent=featureContainer.getContainer();
	}

	@Override
	public void playFeature() 
	{
		String urlToLoad=feature.optString("url");
		// optString gives an empty string for a missing key, so an absent "url" shows nothing.
		if(urlToLoad.isEmpty()==false)
		{				
			String locationStr=feature.optString("location");
			if(locationStr.isEmpty()==false)
			{
				Bounds location=Bounds.parseRect(locationStr);
				
				webView = new WebView(act);
				// Width and height come from the bounds, and top and left become margins, placing
				// the view at that rectangle of the RelativeLayout.
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(location.width,location.height);
				params.topMargin=location.top;
				params.leftMargin=location.left;
				parent.addView(webView,params);
				// Setting a WebViewClient keeps pages that the overlay navigates to inside this
				// view.
				webView.setWebViewClient(new WebViewClient() {
				        @Override
				        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				            view.loadUrl(url);
				            return false;
				       }
				});			
			
				
				webView.loadUrl(urlToLoad);
			}
		}		
	}

	@Override
	public void pauseFeature() 
	{
		parent.removeView(webView);
		// Stops its page, which the next play loads anew.
		if (webView != null)
			webView.destroy();
		webView=null;
	}

}
