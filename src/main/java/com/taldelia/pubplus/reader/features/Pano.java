/*
 * Builds a vertical scroll view at "location" holding a column of blank tiles, one per "images"
 * entry, each of "cellSize". At construction only the tiles that start within the display height
 * get an image load request. playFeature requests images for tiles that still have no background,
 * and pauseFeature clears the backgrounds of tiles that start at or below the display height,
 * keeping the first screenful. MergedPano reads scroller and acceleration and calls scrollTo to
 * keep layers in step. A missing key stops construction part way, so scroller stays null when
 * "images" or "acclerationspeed" is missing.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.BitmapLoadPool;
import com.taldelia.pubplus.BitmapLoader;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.reader.Bounds;
import com.taldelia.pubplus.reader.FeatureContainer;
import com.taldelia.pubplus.reader.IFeature;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pano implements IFeature {

	Activity act;
	JSONObject feature;
	RelativeLayout parent;
	ArrayList<View> tiles;
	ObservableScrollView scroller;
	/**
	 * Read from the key "acclerationspeed" as spelled in the data; it stays 0 when that key or
	 * "images" is missing.
	 */
	int acceleration;
	
	public Pano(Activity _act, JSONObject _feature, FeatureContainer featureContainer) {
		act = _act;
		feature = _feature;
		parent = featureContainer.getContainer();
		tiles = new ArrayList<View>();
		
		try {
			JSONArray images = feature.getJSONArray("images");
			acceleration = feature.getInt("acclerationspeed");
			String panoLocationStr = feature.getString("location");
	    	Bounds panoLocation = Bounds.parseRect(panoLocationStr);
			scroller = new ObservableScrollView(act);
			scroller.setVerticalScrollBarEnabled(true);
			scroller.setHorizontalScrollBarEnabled(true);
	    	RelativeLayout.LayoutParams scrollerParams = new RelativeLayout.LayoutParams(panoLocation.width, panoLocation.height);
			scrollerParams.topMargin = panoLocation.top;
	    	scrollerParams.leftMargin = panoLocation.left;
	    	parent.addView(scroller, scrollerParams);
	    	
	    	Bounds cellSize = Bounds.parseSize(feature.getString("cellSize"));
	    	LinearLayout contentView = new LinearLayout(act);
	    	contentView.setOrientation(LinearLayout.VERTICAL);
	    	// The column is as tall as all tiles together: 5 images with a cell height of 400 give
	    	// 2000.
	    	LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(cellSize.width, images.length()*cellSize.height);				
			contentParams.topMargin = 0;
			contentParams.leftMargin = 0;
			scroller.addView(contentView, contentParams);
			Display display = act.getWindowManager().getDefaultDisplay(); 
		    Point size = new Point();
			// The size is that of the whole display, not of the scroll view, so the preloaded
			// tiles cover a screen height.
			display.getSize(size);
			int top = 0;
			for(int i=0; i<images.length(); i++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize.width, cellSize.height);
				View tile = new View(act);
				contentView.addView(tile, params);
				tiles.add(tile);
				// top only advances for loaded tiles, but once it reaches the display height no
				// later tile is loaded: with a display height of 1920 and cells of 400, tiles 0 to
				// 4 are loaded.
				if(top < size.y) {
					String remoteUrl = images.getString(i);
					String localPath = Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId), remoteUrl);
					BitmapLoadPool.loadBitmap(new BitmapLoader(act, localPath, tile, null));
					top += cellSize.height;
				}
			}
		}
		catch(JSONException e) { }	
	}

	@Override
	public void playFeature() {
		try { 
			JSONArray images = feature.getJSONArray("images");
			
			// Only the tiles that the constructor made, which is none if a key was missing.
			for(int i=0; i<tiles.size(); i++) {
				View tile = tiles.get(i);
				// Tiles that already have a background are skipped; each other tile gets a load
				// request every time this runs.
				if(tile.getBackground()!=null)
					continue;
				// Index i of images matches tile i because the constructor made the tiles in the
				// same order.
				String remoteUrl = images.getString(i);
				String localPath = Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId), remoteUrl);
				BitmapLoader loader = new BitmapLoader(act, localPath, tile, null);
				BitmapLoadPool.loadBitmap(loader);
			}
		}
		catch(JSONException e){}
	}
	
	@Override
	public void pauseFeature() {
		try { 
			JSONArray images = feature.getJSONArray("images");
			String cellSizeStr = feature.getString("cellSize");
	    	Bounds cellSize = Bounds.parseSize(cellSizeStr);
	    	Display display = act.getWindowManager().getDefaultDisplay(); 
		    Point size = new Point();
			display.getSize(size);
			int top = 0;
			for(int i=0; i<tiles.size(); i++) {
				View tile = tiles.get(i);
				// Here top advances for every tile, and tiles starting within the display height
				// are left alone: with 1920 and cells of 400, tiles from index 5 on are cleared.
				if(top < size.y) {
				}
				else {
					tile.setBackground(null);
				}
				top += cellSize.height;
			}
		} 
		catch (JSONException e) { }
	}
	
	public int getAcceleration() {
		return acceleration;
	}
	public void scrollTo(int y) {
		int currPos = scroller.getScrollY();
		// Scrolls by the difference to reach y with animation: target 200 from position 50 scrolls
		// by 150.
		scroller.smoothScrollBy(0, y-currPos);
	}
}
