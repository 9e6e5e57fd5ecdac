/*
 * Shows one article as a vertical pager with one page per background image in the article's
 * "article_images" array. Initialize must supply the article data before onCreateView builds the
 * pager and the inner adapter. The adapter makes a PageView for each position and records it in
 * pageList. currArticle and currentPageIndex are shared by the fragment and the adapter, and they
 * decide which page loads, plays, pauses or unloads. Page changes and setIsCurrentArticle walk
 * pageList to apply that choice.
 */
package com.taldelia.pubplus.reader;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.Utility;
import com.garnorex.autoweek.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleView extends Fragment {	
	String issueFolderPath;
	int articleIndex;
	JSONObject articleObj;
	Boolean currArticle;
	VerticalViewPager mPager;
	ArticleAdapter mArticleAdapter;
	/**
	 * Page asked for by jumpToPage before the pager existed. 0 means no request, which is also the
	 * page the pager starts on.
	 */
	int initialPageIndex;
	int currentPageIndex;
	
	/**
	 * Pages the adapter has built, keyed by position. A weak reference leaves a page collectable,
	 * and destroyItem sets its entry to null, so every loop checks both before using a page.
	 */
	SparseArray<WeakReference<PageView>> pageList = new SparseArray<WeakReference<PageView>>();
	
	/**
	 * Must run before onCreateView, which builds the adapter from these fields. Both page indexes
	 * go back to 0.
	 */
	public void Initialize(String _issueFolderPath, int _articleIndex, JSONObject _articleObj, Boolean _currArticle) {
		issueFolderPath = _issueFolderPath;
		articleIndex = _articleIndex;
		articleObj = _articleObj;
		currArticle = _currArticle;
		currentPageIndex = 0;
		initialPageIndex = 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // The layout's root must be a VerticalViewPager, or this cast throws ClassCastException.
        mPager = (VerticalViewPager) inflater.inflate(R.layout.articleviewer, container, false);
		
		mArticleAdapter = new ArticleAdapter(getActivity(), issueFolderPath, articleIndex, articleObj);
        mPager.setAdapter(mArticleAdapter);
        
        // Applies an index that jumpToPage stored before the pager existed. The listener below is
        // not set yet, so the index is made current here, and that page is the one that plays.
        if (initialPageIndex != 0) {
		    mPager.setCurrentItem(initialPageIndex);
		    currentPageIndex = initialPageIndex;
        }
		
        // On each page change the new page loads with activePage true, which plays its features,
        // and every other live page pauses.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	currentPageIndex = position;
            	int count = mArticleAdapter.getCount();
            	for ( int i = 0; i < count; i++ ) {
            		WeakReference<PageView> pageRef = pageList.get(i);
            		if ( pageRef != null ) {
            			PageView page = pageRef.get();
            			if ( page != null ) {
            				if ( position == i ) {
                				page.loadImages(true);
            					
            				} else {
            					page.pauseFeatures();
            				}
            			}
            		}
            	}
            }
        });
		
		return mPager;
	}
	
	/**
	 * Does nothing if the flag is unchanged. Becoming current plays the selected page and loads
	 * the other live pages without playing them. Ceasing to be current pauses the selected page
	 * and unloads the others. Before onCreateView only the flag is stored, and instantiateItem
	 * reads it later.
	 */
	public void setIsCurrentArticle(Boolean _currArticle) {
		if ( currArticle != _currArticle ) {
			currArticle = _currArticle;
			if ( mArticleAdapter != null ) {
            	int count = mArticleAdapter.getCount();
            	for ( int i = 0; i < count; i++ ) {
            		WeakReference<PageView> pageRef = pageList.get(i);
            		if ( pageRef != null ) {
            			PageView page = pageRef.get();
            			if ( page != null ) {
            				if ( currArticle ) {
            					if ( currentPageIndex == i ) {
            						page.playFeatures();
            					
            					} else {
                					page.loadImages(false);
                    			}
            					
            				} else {
        						if ( currentPageIndex == i ) {
        							page.pauseFeatures();
        						
        						} else {
            						page.unloadImages();
        						}
        					}
            			}
            		}
            	}
			}
		}
	}
	
	/**
	 * Once the pager exists, the move goes straight to it. Before that, the index waits in
	 * initialPageIndex for onCreateView.
	 */
	public void jumpToPage(int pageIndex) {
		if ( mPager != null ) {
		    mPager.setCurrentItem(pageIndex);
		
		} else {
			initialPageIndex = pageIndex;
		}
	}
	
	/**
	 * Reads the pager rather than currentPageIndex, so it can only be called after onCreateView
	 * has set mPager.
	 */
	public int getCurrentPageIndex() {
		return mPager.getCurrentItem();
	}
	
	
	
	/**
	 * Each item is a RelativeLayout viewport holding one PageView, which gets the content size and
	 * is centred on the display.
	 */
	private class ArticleAdapter extends PagerAdapter {
		Activity act;
		String issueFolderPath;
		int articleIndex;
		JSONObject articleObj;
		JSONArray layerDataArr;
		
	    public ArticleAdapter(Activity _act, String _issueFolderPath, int _articleIndex, JSONObject _articleObj) {
	    	act = _act;
	    	issueFolderPath = _issueFolderPath;
	    	articleIndex = _articleIndex;
	    	articleObj = _articleObj; 
	    	
	    	// layer_data is base64 of a UTF-8 JSON array holding one feature array per page. Parse
	    	// errors are swallowed and layerDataArr stays unset, so the pages show without features.
	    	try {
				// A missing key throws JSONException and malformed base64 throws
				// IllegalArgumentException.
				byte[] decoded = Base64.decode(articleObj.getString("layer_data"), Base64.DEFAULT);
				String decodedLayerData = new String(decoded, "UTF-8");
				layerDataArr = new JSONArray(decodedLayerData);
				
			} catch (JSONException e) {
				
			} catch (UnsupportedEncodingException e) {
				
			} catch (IllegalArgumentException e) {
				
			}
	    }
	    
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	
	    	PageView page = null;
	    	RelativeLayout viewport = new RelativeLayout(act);
	    	
	    	try {
		    	
		    	// The position indexes both "article_images" and layerDataArr. If either lacks
		    	// that index, JSONException skips building the page and the viewport is added
		    	// empty.
		    	JSONArray images = articleObj.getJSONArray("article_images");
				String pageBgImagePath = images.getString(position);
				
			    JSONArray featureList = layerDataArr != null ? layerDataArr.getJSONArray(position) : new JSONArray();
		    	
		    	page = new PageView(act, pageBgImagePath, featureList, viewport, articleIndex, position);
		    	
		    	// A page loads when the article is current or when it is the selected page, but
		    	// only the selected page of the current article plays. Example: with
		    	// currentPageIndex 2, a current article loads and plays page 2 and only loads
		    	// pages 1 and 3. A non-current article loads page 2 without playing it.
		    	if ( currArticle || currentPageIndex == position ) {
		    		
		    		Boolean activePage = false;
		    		if ( currArticle == true && currentPageIndex == position ) {
		    			activePage = true;
		    			
		    		} else {
		    			activePage = false;
		    		}
			    	
		            page.loadImages(activePage);
			    }
		    	
		    	pageList.put(position, new WeakReference<PageView>(page));
		    	
			} catch (JSONException e) {
			}
	    	
	    	//Sizing the viewport
	        DisplayMetrics metrics = act.getResources().getDisplayMetrics();
    	    Rect currentContentSize = Utility.getCurrentContentSize(act);
	        // Margins centre the content on the display. Example: a display 1080 pixels wide with
	        // content 960 pixels wide gives leftMargin 60.
	        int leftMargin = (metrics.widthPixels-currentContentSize.width())/2;
	        int topMargin  = (metrics.heightPixels-currentContentSize.height())/2;
	        RelativeLayout.LayoutParams viewportParams = new RelativeLayout.LayoutParams(currentContentSize.width(), currentContentSize.height());
	        viewportParams.leftMargin = leftMargin;
	        viewportParams.topMargin = topMargin;
	        
	    	if ( page != null ) {
	    		page.setLayoutParams(viewportParams);
	    	}
	    		    	
	    	container.addView(viewport, 0);
	    	return viewport;
	    }
	    
	    @Override
	    public void destroyItem( ViewGroup container, int position,  Object object) {
	    	// Clearing the entry keeps the page-change and current-article loops away from a
	    	// removed page.
	    	pageList.put(position, null);
	        container.removeView((View)object);
	    }
	    
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	      return view == object;
	    }
	    
	    @Override
	    public int getCount() {
	    	int length = 0;
	    	try {
		    	JSONArray images = articleObj.getJSONArray("article_images");
		    	length = images.length();
		    	
			} catch (JSONException e) {
			}
			return length;
	    }
	}
}
