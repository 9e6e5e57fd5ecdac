/*
 * Loads an image from a local file path, optionally crops, scales and caches it, then shows it in
 * a view on the UI thread. BitmapLoadPool (four threads) and SerialExecutor (one thread) submit it
 * as a Callable. call lowers the thread priority and runs doInBackground, whose Boolean becomes
 * the Future's result. The cache is checked before the file, so a cached drawable skips decoding,
 * cropping and scaling.
 */
package com.taldelia.pubplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.taldelia.pubplus.reader.Bounds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

/** Wrapper class that loads the bitmap and sets it as the background to the specified view */

public class BitmapLoader implements Callable<Boolean>  {
	Activity act;
	String urlToLoad;
	View viewToPaint;
	BitmapDrawable bg;
	/**
	 * Crop region in source-bitmap pixels, applied before scaling. Null keeps the whole image.
	 */
	Bounds clipBounds;
	/**
	 * When false, the drawable gets TOP|LEFT gravity, so as a background it is drawn at its own
	 * size in the corner rather than stretched over the view.
	 */
	Boolean scaleToFit;
	Bounds scaleBounds;
	LruCache<String, BitmapDrawable> drawableCache;  
	
	public BitmapLoader(Activity activity, String url, View view) {
		act = activity;
		urlToLoad = url;
		viewToPaint = view;
		clipBounds = null;
		scaleToFit = false;
		scaleBounds = null;
		drawableCache = null;
	}
	
	public BitmapLoader(Activity activity, String url, View view, Bounds clip) {
		act = activity;
		urlToLoad = url;
		viewToPaint = view;
		clipBounds = clip;
		scaleToFit = false;
		scaleBounds = null;
		drawableCache = null;
	}
	
	public BitmapLoader(Activity activity, String url, View view, Bounds clip, Boolean scale) {
		act = activity;
		urlToLoad = url;
		viewToPaint = view;
		clipBounds = clip;
		scaleToFit = scale;
		scaleBounds = null;
		drawableCache = null;
	}
	
	public BitmapLoader(Activity activity, String url, View view, Bounds clip, Boolean scale, Bounds scaleArea) {
		act = activity;
		urlToLoad = url;
		viewToPaint = view;
		clipBounds = clip;
		scaleToFit = scale;
		scaleBounds = scaleArea;
		drawableCache = null;
	}	
	
	/**
	 * The cache is keyed by file path alone, so a hit returns whatever drawable was stored for
	 * that path, whatever clip or scale this loader was given.
	 */
	public void setCache(LruCache<String, BitmapDrawable> cache) {
		drawableCache = cache;
	}
	
	/* Returns false if the bitmap file does not exist or cannot be decoded */
	private Boolean doInBackground() { 
		// try to get the image from LRU cache first
		if(drawableCache != null) {	
			bg = drawableCache.get(urlToLoad);
		}
		
		if (bg == null) {
			File bgFile = new File(urlToLoad);
			
			if (!bgFile.exists()) {
				return false;
			}
			
			try {
				Bitmap bgBitmap;
				try (FileInputStream stream = new FileInputStream(urlToLoad)) {
					bgBitmap = BitmapFactory.decodeStream(stream);
				}
				
				if (bgBitmap == null) {
					return false;
				}

				if (clipBounds != null) {
					// Bitmap.createBitmap throws IllegalArgumentException if the region falls
					// outside the decoded image. The general catch below turns that into false.
					bgBitmap = Bitmap.createBitmap(
							bgBitmap, // original bitmap
							clipBounds.left,
							clipBounds.top, 
							clipBounds.width, 
							clipBounds.height);
				}
				
				if (scaleBounds != null) {
					// Filtering is off, so scaling picks nearest pixels rather than smoothing.
					bgBitmap = Bitmap.createScaledBitmap(bgBitmap, scaleBounds.width, scaleBounds.height, false);
				}
				
				bg = new BitmapDrawable(act.getResources(), bgBitmap);
				
				if (scaleToFit == false) {
					bg.setGravity(Gravity.TOP | Gravity.LEFT);		
				}
				
				if(drawableCache != null) {	
					drawableCache.put(urlToLoad, bg);
				}
			} catch(FileNotFoundException e) {
				return false;
			} catch (Exception e)  {
				return false;
			}
		}

		// views may only be touched on the UI thread
		if(viewToPaint != null) {
			// Only posts the update, so true is returned before the view is actually painted.
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (viewToPaint instanceof ImageView) {
						ImageView tmpImgView = (ImageView)viewToPaint;
						tmpImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						tmpImgView.setImageDrawable(bg);
					} else {
						viewToPaint.setBackground(bg);
					}
				}
				
			});
		}

		return true;
	}

	@Override
	public Boolean call()  throws Exception {
		// Pool threads are reused, so the lowered priority also applies to later tasks on the same
		// thread.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		return doInBackground();
	}
}
