/*
 * Shows a horizontally scrolling table of contents. Initialize adds one vertical column per
 * article and puts a tappable thumbnail of each article's first page in it, sized from the first
 * thumbnail that decodes. Tapping a thumbnail calls the navigation executor's jumpTo, asks the TOC
 * manager to remove this view, then tags a JUMP_FROM_TOC event. The owner sets the handlers and
 * edition id before Initialize. UrlAdapter lays out the same thumbnails as list rows, one
 * horizontal row per article, with every page shown.
 */
package com.taldelia.pubplus.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.BitmapLoadPool;
import com.taldelia.pubplus.BitmapLoader;
import com.taldelia.pubplus.Utility;
import com.garnorex.autoweek.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class TOCView extends HorizontalScrollView {
	/**
	 * Set only by Initialize; logAnalytics and UrlAdapter use it, so both depend on Initialize
	 * having run.
	 */
	private Activity act;
	private INavigationCommands commandsExecutor;
	private IManageTOCView tocManager;
	private ArrayList<ArrayList<String>> thumbnailList;
	private int editionId;
	
	public  TOCView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public  TOCView(Context context) {
	    super(context);
	}
	
	public void setNavigationCommandsExecutor(INavigationCommands _commandsExecutor)
	{
		commandsExecutor = _commandsExecutor;
	}
	
	public void setTOCManager(IManageTOCView _tocManager)
	{
		tocManager = _tocManager;
	}
	
	public void setEditionId(int _editionId)
	{
		editionId = _editionId;
	}
	private void logAnalytics()
	{
		Map<String,String> values = new Hashtable<String, String>();
		AnalyticsEngine.getInstance(act).tagEvent(AnalyticsTags.JUMP_FROM_TOC, values);
	}
	
	public void Initialize(Activity _act,ViewGroup container,ArrayList<ArrayList<String>> _thumbnailList)
	{
		act = _act;
		thumbnailList = _thumbnailList;
		
		// The inflated layout must contain horizontalScrollContent; each article's column is
		// appended to it.
		LinearLayout scrollcontent =(LinearLayout)findViewById(R.id.horizontalScrollContent);
		
		// Width of each column and thumbnail: 100 converted to pixels by Utility.getPixelValue.
		int pWidth = Utility.getPixelValue( act,100 );
		
		Utility.getSharedPrefForLocalPath(act);
		float aspectRatio = 1 ;
		Bitmap sampleBitmap = null ;
		Bounds tBounds = null;
		// A column is added for every article, even one that ends up with no thumbnail, so column
		// i always matches article i.
		for(int i = 0; i < thumbnailList.size();i++)
		{
			ScrollView verticalScrollView = (ScrollView)act.getLayoutInflater().inflate(R.layout.verticalscrollview,null);
			verticalScrollView.setVerticalScrollBarEnabled(false);
			LinearLayout.LayoutParams paramsVerticalScroll = new LinearLayout.LayoutParams(pWidth,LinearLayout.LayoutParams.MATCH_PARENT);
			// This margin is 10 raw pixels, not converted like the width.
			paramsVerticalScroll.leftMargin = 10;
			scrollcontent.addView(verticalScrollView,paramsVerticalScroll);
			LinearLayout verticalScrollcontent = (LinearLayout)verticalScrollView.findViewById(R.id.verticalScrollContent);
			ArrayList<String> pages = thumbnailList.get(i);
			for(int j = 0;j<pages.size();j++)
			{
				// only the first page of each article gets a thumbnail
				if(j > 0)
					continue;
				String imgUrl = pages.get(j);
				
				String imgPath = Utility.getLocalPathForUrl(act, editionId, imgUrl);
				// An article whose first URL has no local path keeps an empty column.
				if(imgPath == null || imgPath.compareTo("")==0)
					continue;
				
				// the first decodable thumbnail sets the size used for all of them
				FileInputStream fs;
				// Without braces, the if covers the whole try statement, so decoding runs only
				// until one sample succeeds. A failed decode or IOException skips this article,
				// and the next article tries again.
				if(sampleBitmap == null)
				try {
					fs = new FileInputStream(imgPath);
					sampleBitmap = BitmapFactory.decodeStream(fs);
					fs.close();
					if(sampleBitmap == null)
						continue;
					aspectRatio = (float)sampleBitmap.getHeight()/(float)sampleBitmap.getWidth();
					// A 600x800 sample with pWidth 200 gives a ratio of 1.333 and bounds of
					// 200x266, the int cast truncating 266.67. These bounds are passed to every
					// later loader.
					tBounds = new Bounds(0,0,pWidth,(int)(pWidth* aspectRatio));
				} catch (IOException e) {
					continue;
				}
				
				// A plain View acts as the image target, filled once the pooled loader finishes.
				View imgView = new View(act);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pWidth,(int)(pWidth * aspectRatio));
				params.bottomMargin = 10;
				verticalScrollcontent.addView(imgView, params);
				final int articleIndex = i;
				// Always 0 here, because only the first page gets a thumbnail.
				final int pageIndex = j;
		        
				
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Jumps first, then removes the overlay, which makes the pager visible
						// again, then logs.
						commandsExecutor.jumpTo(articleIndex,pageIndex);
						tocManager.removeTOCView();
						logAnalytics();
					}
				});
				
				BitmapLoadPool.loadBitmap(new BitmapLoader(act, imgPath, imgView, null,false,tBounds));
				continue;
			}
			
		}
			
	}
	
	
	/**
	 * List adapter giving one horizontal row per article; it uses the outer view's activity and
	 * handlers, so Initialize must have run first.
	 */
	private class UrlAdapter extends ArrayAdapter<String> {
		private ArrayList<ArrayList<String>> thumbnailList;
		private Hashtable<Integer,HorizontalScrollView> table;
		BitmapDrawable sample;
		
		public UrlAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			table = new Hashtable<Integer,HorizontalScrollView>();
			sample = (BitmapDrawable)context.getResources().getDrawable(R.drawable.sample);
		}
		
		public void setThumbList(ArrayList<ArrayList<String>> _thumbnailList) {
			thumbnailList = _thumbnailList;
		}

		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			HorizontalScrollView tScrollView ;
			if(convertView!=null)
				tScrollView =(HorizontalScrollView) convertView;
			else
				tScrollView = (HorizontalScrollView)act.getLayoutInflater().inflate(R.layout.horizontalscrollview,null);
			
			LinearLayout scrollcontent =(LinearLayout)tScrollView.findViewById(R.id.horizontalScrollContent);
			ArrayList<String> pages = thumbnailList.get(position);
			float aspectRatio = 1 ; 
			int pWidth = Utility.getPixelValue( act,100 );
			Bounds tBounds = null;
			for(int j = 0;j<pages.size();j++)
			{
				String imgUrl = pages.get(j);
				if(imgUrl == null || imgUrl.compareTo("") == 0)
					continue;
				View imgView ;
				
				// reuse the thumbnail view of a recycled row when there is one
				if(j < scrollcontent.getChildCount())
				{
				
					imgView = scrollcontent.getChildAt(j);
				}
				else
				{
					imgView = new View(act);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pWidth,(int)(pWidth * aspectRatio));
					params.leftMargin = 10;
					scrollcontent.addView(imgView, params);
				}
				
				final int articleIndex = position;
				final int pageIndex = j;
		        
				
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commandsExecutor.jumpTo(articleIndex,pageIndex);
						tocManager.removeTOCView();
						logAnalytics();
					}
				});
				

				String imgPath = 
						Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId)	, imgUrl);
				
				BitmapLoadPool.loadBitmap(new BitmapLoader(act, imgPath, imgView, null,false,tBounds));
				continue;
			}
		return tScrollView;
	    }   
	}
}
