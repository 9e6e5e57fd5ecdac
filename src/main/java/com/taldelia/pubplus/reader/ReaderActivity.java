/*
 * Displays one downloaded issue as a swipeable sequence of articles. onCreate reads the issue's
 * cached metadata.json and takes its "result.buckets" array, one entry per article. It hands that
 * array to MagazineAdapter, which creates ArticleView fragments and keeps weak references to them
 * in mArticleList, so that the page-change listener and getItem can flag which article is current.
 * Menu actions go back through ReadHistory, toggle a TOCView overlay built from each bucket's
 * thumbnail URLs, or save a bookmark, and each of these tags an analytics event. jumpTo,
 * removeTOCView and getArticleName are the callbacks that other views use.
 */
package com.taldelia.pubplus.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsKeys;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.storefront.bookmarks.BookmarksDbHelper;
import com.taldelia.pubplus.storefront.bookmarks.IBookmarksCommands;
import com.garnorex.autoweek.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends Activity implements INavigationCommands , IManageTOCView ,IArticleData{
	MagazineAdapter adapter;
	String issueId ;
	TOCView tocView;
	/**
	 * Per-article metadata; stays null when metadata.json is absent or unparsable, and then
	 * adapter and magazineViewer are never set either.
	 */
	JSONArray buckets;
	/**
	 * Article fragments keyed by pager position, held weakly so this map does not keep them alive;
	 * an entry whose fragment was collected reads as null.
	 */
	private SparseArray<WeakReference<ArticleView>> mArticleList
							= new SparseArray<WeakReference<ArticleView>>();
	IBookmarksCommands bookmarkCommandsHandler;
	
	
	private ViewPager magazineViewer;
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.magazineviewer);
        
        getActionBar().hide();
        
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        
        // Must run before any ReadHistory.getInstance() call made by the back and bookmark
        // actions.
        ReadHistory.instantiate(this, this);
        
        Intent intent = getIntent();
        // The launching intent must carry an "issueId" string extra; it names the cache folder and
        // is later parsed as an int for bookmarks.
        issueId = intent.getExtras().getString("issueId");
        
        // Published globally so that showTOCView and TOCView's row adapter can read the current
        // edition.
        AppConfiguration.currEditionId = issueId;
		String folderPath =  Utility.getIssueCacheFolder(this,issueId);
	    // The file name is appended directly to the folder path, with no separator added.
	    String localJsonPath = folderPath + "metadata.json";

	    String jsonMetadata = null;
	    
	    File metadataFile = new File (localJsonPath);
		// When the file is absent, jsonMetadata stays null and the whole viewer setup below is
		// skipped.
		if (metadataFile.exists())
		{
			jsonMetadata = Utility.getFileContents(localJsonPath);
		}

	    if(jsonMetadata!=null)
	    {
			 
	    	try {
	    		 JSONObject info = new JSONObject(jsonMetadata);
	    	     // Expects {"result":{"buckets":[...]}}; a missing key throws JSONException, which
	    	     // also skips the setup.
	    	     buckets = info.getJSONObject("result").getJSONArray("buckets");
	    	     
	    	     magazineViewer= (ViewPager) findViewById(R.id.magazineview);
	             adapter = new MagazineAdapter(getFragmentManager(),folderPath,buckets);
	    	     magazineViewer.setAdapter(adapter);
	    	     magazineViewer.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
	    	    	 
	    	    	 @Override
	    	    	 public void onPageSelected(int position) {
	    	    		 for (int i = 0;i<adapter.getCount();i++)
	    	    		 {
		    	    		 WeakReference<ArticleView> article = mArticleList.get(i);
		    	    		 if (article != null)
		    	    		 {
			    	    		 ArticleView elem = article.get();
			    	    		 if (elem != null)
			    	    		 {
			    	    			 elem.setIsCurrentArticle(i == position);
		    	    				    
			    	    		 }
		    	    		 }
	    	    		 }
	    	    		
	    	    	 }
	    	     });
	    	     
	    	     // getInt gives 0 for an absent key, so without these extras the issue opens at
	    	     // the start, and only a nonzero pair triggers jumpTo.
	    	     int articleInd = intent.getExtras().getInt("articleIndex");
	    	     int pageInd  = intent.getExtras().getInt("pageIndex");
	    	     if(articleInd!=0 || pageInd !=0)
	    	    	 jumpTo(articleInd, pageInd);
	    	       
			}catch (JSONException e) {
				
			}
	    }
	}
	
	
	/**
	 * Selects the article in the pager, then obtains it through the adapter's getItem, which
	 * returns the cached live ArticleView or builds and caches a new one, and moves it to the
	 * page. Called from onCreate and from TOC thumbnails.
	 */
	public void jumpTo(int articleIndex,int pageIndex)
	{
		magazineViewer.setCurrentItem(articleIndex);
		ArticleView article = (ArticleView) adapter.getItem(articleIndex);
		article.jumpToPage(pageIndex);
	}
	
	/**
	 * One fragment per bucket; shares mArticleList and magazineViewer with the enclosing activity.
	 */
	public class MagazineAdapter extends FragmentStatePagerAdapter {
		JSONArray buckets;
		String issueFolderPath;
		public MagazineAdapter(FragmentManager fm,String _issueFolderPath,JSONArray _buckets) {
			super(fm);
			issueFolderPath = _issueFolderPath;
			buckets = _buckets;
		}

		@Override
		public Fragment getItem(int position) {
			ArticleView article = null;
			try {
				int currPos = magazineViewer.getCurrentItem();
				
				WeakReference<ArticleView> weakArticle = mArticleList.get(position);
				if (weakArticle != null)
					article = weakArticle.get();
				if (article != null)
				{
					article.setIsCurrentArticle((currPos == position));
					return article;
				}

				article = new ArticleView();
				article.Initialize(issueFolderPath,position,buckets.getJSONObject(position),(currPos == position));

		        WeakReference<ArticleView> wArticle = new WeakReference<ArticleView>(article); 
		        mArticleList.put(position, wArticle);
			} catch (JSONException e) {
				article = null;
			}
	        return article;
		}

		@Override
		public int getCount() {
			return buckets.length();
		}
		
		
		/**
		 * Produces one URL list per bucket, in bucket order, from "article_images_thumbs". A
		 * bucket without that array gives an empty list, and an unreadable entry stops that list
		 * early, so the outer list always has buckets.length() entries and its indexes match
		 * article positions.
		 */
		public ArrayList<ArrayList<String>> getThumbnailList()
		{
			
			ArrayList<ArrayList<String>> thumbList = new ArrayList<ArrayList<String>>();
			
			for(int i = 0;i< buckets.length();i++)
			{
				ArrayList<String> thumbUrls = new ArrayList<String>();
				try {
					JSONArray bucketThumbs = buckets.getJSONObject(i).optJSONArray("article_images_thumbs");
					if (bucketThumbs != null)
					{
						for(int j = 0;j< bucketThumbs.length();j++)
						{
							String url = bucketThumbs.getString(j);
							thumbUrls.add(url);
						}
					}
				} catch (JSONException e) {
					
				}
			
				thumbList.add(thumbUrls);
			}
			return thumbList;
		}
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.readermenu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	   
	   
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	        // True marks the item as handled; unknown ids are passed to the superclass.
	        boolean ret = true;
	       // Handle item selection
	       switch (item.getItemId()) {
	           case R.id.back:
	        	   ReadHistory.getInstance().goBack();
	        	   logAnalyticsForBackButton();
	               break;
	           case R.id.toc :
	        	   showTOCView();
	        	   break;
	           case R.id.bookmark:
	        	   bookmarkCurrentPage();
	        	   break;
	           default:
	               ret = super.onOptionsItemSelected(item);
	       }
	       return ret;
	    }
	   
	   /**
	    * Looks up the thumbnail at the current page's index in the current article's
	    * "article_images_thumbs", so article 1, page 3 saves thumbs[3] of bucket 1. If the array
	    * or that entry is missing, it returns without saving.
	    */
	   private void bookmarkCurrentPage()
	   {
		   int articleIndex = magazineViewer.getCurrentItem();
		   ArticleView currArticle = (ArticleView) adapter.getItem(articleIndex);
		   int pageIndex = currArticle.getCurrentPageIndex();
		   String thumbUrl;
		   try
		   {
			   JSONArray thumbs =buckets.getJSONObject(articleIndex).getJSONArray("article_images_thumbs"); 
			   thumbUrl = thumbs.getString(pageIndex);
		   }catch(Exception e)
		   {
			   return;
		   }
		   if(bookmarkCommandsHandler == null)
			   bookmarkCommandsHandler = new BookmarksDbHelper(this);
		   // issueId must be numeric text here, as Integer.parseInt throws otherwise.
		   bookmarkCommandsHandler.addBookmark(Integer.parseInt(issueId), articleIndex, pageIndex, thumbUrl);
		   logAnalyticsForBookmark(articleIndex,pageIndex);
		   
	   }
	   

	private void logAnalyticsForBookmark(int articleIndex,int pageIndex) {
		// The event's values come from ReadHistory's current page details.
		Map<String,String> values = ReadHistory.getInstance().getCurrentPageDetailsForAnalytics();
		AnalyticsEngine.getInstance(this).tagEvent(AnalyticsTags.BOOKMARK_ARTICLE, values);
	}
	
	private void logAnalyticsForBackButton() {
		Map<String,String> values = new Hashtable<String, String>();
		AnalyticsEngine.getInstance(this).tagEvent(AnalyticsTags.BACKBUTTON_PRESSED, values);
	}
	
	private void logAnalyticsForOpenTOC() {
		Map<String,String> values = new Hashtable<String, String>();
		AnalyticsEngine.getInstance(this).tagEvent(AnalyticsTags.OPEN_TOC, values);
	}
	
	private void logAnalyticsForCloseTOC() {
		Map<String,String> values = new Hashtable<String, String>();
		AnalyticsEngine.getInstance(this).tagEvent(AnalyticsTags.CLOSE_TOC, values);
	}

	
	private void logAnalyticsForIssueExit() {
		Map<String,String> values = new Hashtable<String, String>();
		// Sent from onDestroy, with the issue id as its only value.
		values.put(AnalyticsKeys.ISSUE_ID, this.issueId);
		AnalyticsEngine.getInstance(this).tagEvent(AnalyticsTags.EXIT_ISSUE, values);
	}
	   
	@Override
	public void showTOCView()
	{
		if(tocView!= null)
		{
			removeTOCView();
			logAnalyticsForCloseTOC();
		}
		else
		{
			ArrayList<ArrayList<String>> thumbList = adapter.getThumbnailList();
			tocView = (TOCView) getLayoutInflater().inflate(R.layout.horizontalscrollview,null);
			RelativeLayout container = (RelativeLayout) findViewById(R.id.magazinecontainer);
			container.addView(tocView);
			tocView.setNavigationCommandsExecutor(this);
			tocView.setTOCManager(this);
			tocView.setEditionId(Integer.parseInt(AppConfiguration.currEditionId));
			tocView.Initialize(this,(ViewGroup)findViewById(R.id.magazinecontainer),thumbList);
			magazineViewer.setVisibility(View.INVISIBLE);
			logAnalyticsForOpenTOC();
		}
	}

	@Override
	public void removeTOCView() {
		// Undoes showTOCView: shows the pager again and clears tocView, so the next toggle opens a
		// fresh overlay.
		magazineViewer.setVisibility(View.VISIBLE);
		RelativeLayout container = (RelativeLayout) findViewById(R.id.magazinecontainer);
		container.removeView(tocView);
		tocView = null;
	}


	@Override
	public String getArticleName(int articleIndex) {
		
		// Gives null for an index outside the array or a non-object entry; optString yields an
		// empty string when the bucket has no "title".
		JSONObject articleJSON = buckets.optJSONObject(articleIndex);
		if(articleJSON==null)
			return null;
		return articleJSON.optString("title");
	}
	
	// Analytics 
	@Override
	public void onResume() {
		super.onResume();
		// The start time is reset before the session opens so that time counts from the resume;
		// onPause records the elapsed time before closing the session.
		AnalyticsEngine.getInstance(this).resetStartTime();
		AnalyticsEngine.getInstance(this).openSession();
		 
	};
	
	@Override
	public void onPause() {
		AnalyticsEngine.getInstance(this).updateTimeSpent();
		AnalyticsEngine.getInstance(this).closeSession();
		super.onPause();
		
	};
	
	

	@Override
	protected void onDestroy() {
		// The exit event is tagged while the activity is still valid, before super.onDestroy.
		logAnalyticsForIssueExit();
		super.onDestroy();
	}
}
