/*
 * Shows a web page whose address comes from the cached magazine metadata. Each time the fragment
 * starts, onStart reads magazinedata.json, takes result.livefeed, enables JavaScript, forwards
 * page progress to the activity and shows a toast on load errors before loading the URL.
 */
package com.taldelia.pubplus.storefront;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.taldelia.pubplus.Utility;
import com.garnorex.autoweek.R;

import org.json.JSONObject;

public class LiveViewFragment extends Fragment {
	
	WebView liveView;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflated with no parent, so the root of the liveview layout must itself be a WebView for
	    // the cast to succeed.
	    liveView = (WebView)inflater.inflate(R.layout.liveview, null);
	    return liveView;
	}
	
	@Override
	public void onStart() {
		String folderToSearch = Utility.getMagazineCacheFolder(getActivity());
		String jsonFilePath = folderToSearch + "magazinedata.json";
		try {
			//read the json file contents
			String metadata = Utility.getFileContents(jsonFilePath);
			//get the live feed URL from the object
			JSONObject metadataObject = new JSONObject(metadata);
			String liveFeedUrl = metadataObject.getJSONObject("result").getString("livefeed");
			//load this into the webview
			liveView.getSettings().setJavaScriptEnabled(true);
			final Activity activity = getActivity(); 
			liveView.setWebChromeClient(new WebChromeClient() {
		         public void onProgressChanged(WebView view, int progress) {
		        	 // WebChromeClient reports 0 to 100 while Activity.setProgress takes 0 to
		        	 // 10000, so the value is scaled by 100; for example 50 becomes 5000.
		        	 activity.setProgress(progress * 100);
		         }
			});
			liveView.setWebViewClient(new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
				}
			});
			liveView.loadUrl(liveFeedUrl);					
		} catch (Exception e) {
			//failed to read or parse the metadata - nothing is loaded
		}

		super.onStart();
	}
}
