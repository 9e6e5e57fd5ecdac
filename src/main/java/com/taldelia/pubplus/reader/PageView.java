package com.taldelia.pubplus.reader;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.BitmapLoadPool;
import com.taldelia.pubplus.BitmapLoader;
import com.taldelia.pubplus.Utility;

import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page: a background image plus its features, laid out inside the viewport passed as parent.
 */
public class PageView extends RelativeLayout implements View.OnClickListener {
	public String bgImagePath;
	int articleIndex;
	int pageIndex;
	JSONArray featureList;
	JSONObject pageObj;
	Activity act;
	Integer mColor;
	FeatureContainer featureContainer;
	ViewGroup parent;
	Future<Boolean> bgImageLoader;
	
	public PageView(Context context) {
		super(context);
	}
	
	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PageView(Activity _act, String _bgImagePath, JSONArray _featureList, ViewGroup _parent, int _articleIndex, int _pageIndex) {
		super(_act);
		act = _act;
		bgImagePath = _bgImagePath;
		featureList = _featureList;
		parent = _parent;
		articleIndex = _articleIndex;
		pageIndex = _pageIndex;
		
		// The page adds itself to the viewport here, so callers must not add it again.
		parent.addView(this, 0);
		
		featureContainer = new FeatureContainer(act, this);
		
		this.setOnClickListener(this);
	}
	
	public void loadImages(Boolean activePage) {
		
		// No background load means "not loaded"; the background itself arrives later, so a second
		// call before it must not load the features again. unloadImages clears it, so the next call
		// loads the image and features again.
		if ( bgImageLoader == null ) {
			// currEditionId must parse as an int, or NumberFormatException is thrown.
			String localPath = Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId), bgImagePath);
			BitmapLoader bgImageLoadTask = new BitmapLoader(act, localPath, this, null);
			bgImageLoader = BitmapLoadPool.loadBitmap(bgImageLoadTask);
		    
		    featureContainer.loadFeatures(featureList);
		}
		
		if ( activePage ) {
			playFeatures();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels a pending background load once the page leaves the window.
		if ( bgImageLoader != null ) {
			bgImageLoader.cancel(true);
			bgImageLoader = null;
		}
	}
	
	public void playFeatures() {
		// Each play records the page in history, so ReadHistory.instantiate must have run first.
		ReadHistory.getInstance().addToHistory(articleIndex, pageIndex);
		featureContainer.playFeatures();
	}
	
	public void pauseFeatures() {
		featureContainer.pauseFeatures();
	}
	
	public void unloadImages() {
		
		this.setBackground(null);
		bgImageLoader = null;
		// Also removes the views the features added, and the features with them; the next load
		// makes them again.
		this.removeAllViews();
		featureContainer.mFeatures.clear();
	}

	@Override
	public void onClick(View v) {
		
		// Tapping the page toggles the action bar.
		if ( act.getActionBar().isShowing() ) {
			act.getActionBar().hide();
			
		} else {
			act.getActionBar().show();
		}
	}
	
	public void hideActionBar() {
		act.getActionBar().hide();
	}
}
