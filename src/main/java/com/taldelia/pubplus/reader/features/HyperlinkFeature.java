/*
 * Places a transparent tap area at "trigger" that acts on the feature's "url". A url starting with
 * "mailto:" opens an email app chooser addressed to the rest of the string; any other url opens
 * WebViewActivity with the url in the "urlToLoad" extra, and both paths then log an analytics
 * event. playFeature and pauseFeature do nothing. A missing "trigger" or "url" leaves the feature
 * without a tap area.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsKeys;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.WebViewActivity;
import com.taldelia.pubplus.reader.Bounds;
import com.taldelia.pubplus.reader.FeatureContainer;
import com.taldelia.pubplus.reader.IFeature;
import com.taldelia.pubplus.reader.ReadHistory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HyperlinkFeature implements IFeature {

	Activity act;
	JSONObject feature;
	RelativeLayout parent;
	
	public HyperlinkFeature(Activity _act, JSONObject _feature, FeatureContainer featureContainer) {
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
	    	
	    	final String urlToLoad = feature.getString("url");
	    	btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					/* Check if the feature is a mailto */
					String mailToStr = "mailto:";
					// The prefix test is case-sensitive, so "MAILTO:x" goes to the web viewer
					// instead.
					Boolean mailTo = urlToLoad.startsWith(mailToStr);
					
					if(mailTo ) {
						/* Extract the EMail Id */
						String emailId = urlToLoad.substring(mailToStr.length());
						/* Email a mail to the extracted EmailId */
						Intent intent=new Intent(android.content.Intent.ACTION_SEND);
						// The email MIME type narrows the chooser to apps that handle mail
						// messages.
						intent.setType("message/rfc822") ; 
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailId });
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT,"");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
						Intent mailer = Intent.createChooser(intent, null);
						act.startActivity(mailer);				
					}
					else {	
						Intent webViewer = new Intent(act, WebViewActivity.class);
						webViewer.putExtra("urlToLoad", urlToLoad);
						act.startActivity(webViewer);
					}
					
					// Logged after startActivity returns, on both the mail and web paths.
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
		// optString re-reads the url; it matches urlToLoad because the constructor's getString
		// already succeeded.
		String urlToLoad = feature.optString("url");
		values.put(AnalyticsKeys.URL, urlToLoad);
		AnalyticsEngine.getInstance(act).tagEvent(AnalyticsTags.HYPERLINK_CLICKED, values);
	}


	@Override
	public void pauseFeature() {
		
	}
}
