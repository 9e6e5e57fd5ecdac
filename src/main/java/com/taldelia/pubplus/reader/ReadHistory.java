/*
 * Keeps a stack of the pages the reader has played and sends analytics events as the reader moves
 * between pages and articles. One shared instance is set by instantiate and read by getInstance.
 * PageView.playFeatures calls addToHistory each time a page starts playing. addToHistory logs exit
 * and open events against the current top before pushing. goBack pops and asks the navigator to
 * jump to the new top.
 */
package com.taldelia.pubplus.reader;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsKeys;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.AppConfiguration;

import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

public class ReadHistory {
	private INavigationCommands navigator;
	private IArticleData articleData = null;
	/**
	 * The top is the page that last started playing. addToHistory never pushes a page equal to the
	 * top, so neighbouring entries always differ.
	 */
	private Stack<HistoryItem> historyData = new Stack<HistoryItem>();
	
	public class HistoryItem {
		private int articleIndex;
		private int pageIndex;
		
		public HistoryItem(int _articleIndex, int _pageIndex) {
			articleIndex = _articleIndex;
			pageIndex = _pageIndex;
		}
		
		public int getArticleIndex() {
			return articleIndex;
		}
		
		public int getPageIndex() {
			return pageIndex;
		}
		
		public Boolean isEqual(HistoryItem item) {
			return (item.getArticleIndex() == articleIndex && item.getPageIndex() == pageIndex) ? true : false;
		}
	}
	
	private ReadHistory(INavigationCommands _navigator, IArticleData _articleData) {
		navigator = _navigator;
		articleData = _articleData;
	}
	
	static private ReadHistory history = null;
	
	/**
	 * Replaces any earlier instance and discards its history. getInstance returns null until this
	 * runs.
	 */
	static public void instantiate(INavigationCommands _navigator, IArticleData _articleData) {
		history = new ReadHistory(_navigator, _articleData);
	}
	
	static public ReadHistory getInstance() {
		return history;
	}
	
	
	/**
	 * Indexes are reported one-based, so article index 0 becomes "1". Hashtable rejects null
	 * values, so a null edition id or article name throws NullPointerException.
	 */
	private Map<String, String> getArticleData(int articleIndex) {
		Map<String, String> articleValues = new Hashtable<String, String>();
		
		articleValues.put(AnalyticsKeys.ISSUE_ID, AppConfiguration.currEditionId);
		String articleName = articleData.getArticleName(articleIndex);
		articleValues.put(AnalyticsKeys.ARTICLE_NAME, articleName);
		articleValues.put(AnalyticsKeys.ARTICLE_INDEX, String.valueOf(articleIndex+1));
		
		return articleValues;
	}
	
	private Map<String, String> getPageData(int articleIndex, int pageIndex) {

		Map<String, String> values = getArticleData(articleIndex);
		values.put(AnalyticsKeys.PAGE_INDEX, String.valueOf(pageIndex+1));
		
		return values;
	}
	
	private void logAnalyticsForOpenArticle(int articleIndex) {

		Map<String, String> articleValues = getArticleData(articleIndex);		
		AnalyticsEngine.getInstance(null).tagEvent(AnalyticsTags.OPEN_ARTICLE, articleValues);
	}
	
	private void logAnalyticsForExitArticle(int articleIndex) {

		Map<String, String> articleValues = getArticleData(articleIndex);		
		AnalyticsEngine.getInstance(null).tagEvent(AnalyticsTags.EXIT_ARTICLE, articleValues);
	}
	
	private void logAnalyticsForOpenPage(int articleIndex, int pageIndex) {

		Map<String, String> values = getPageData(articleIndex, pageIndex);
		AnalyticsEngine.getInstance(null).tagEvent(AnalyticsTags.OPEN_PAGE, values);
	}
	
	private void logAnalyticsForExitPage(int articleIndex, int pageIndex) {
		
		Map<String, String> values = getPageData(articleIndex, pageIndex);
		AnalyticsEngine.getInstance(null).tagEvent(AnalyticsTags.EXIT_PAGE, values);
	}
	
	/**
	 * Example with top (2,3): page (2,4) logs exit page (2,3), then open page (2,4). Page (3,0)
	 * logs exit page, exit article 2, open article 3 and open page. Page (2,3) again logs only
	 * open page. An empty stack logs open article and open page.
	 */
	private void logAnalyticsForPageOpenEvent(int articleIndex, int pageIndex) {
		
		if ( historyData.size() > 0 ) {
			HistoryItem topItem = historyData.peek();
			int prevArticleIndex = topItem.getArticleIndex();
			int prevPageIndex = topItem.getPageIndex();
			
			Boolean samePage = (prevArticleIndex == articleIndex && pageIndex == prevPageIndex) ? true : false;
			if ( samePage == false )
				logAnalyticsForExitPage(prevArticleIndex, prevPageIndex);
			
			if ( prevArticleIndex != articleIndex ) {
				logAnalyticsForExitArticle(prevArticleIndex);
				logAnalyticsForOpenArticle(articleIndex);
			}
			
			logAnalyticsForOpenPage(articleIndex, pageIndex);
		
		} else {
			logAnalyticsForOpenArticle(articleIndex);
			logAnalyticsForOpenPage(articleIndex, pageIndex);
		}
	}
	
	/**
	 * Logging comes before the duplicate check, so replaying the top page still logs an open page
	 * event but is not pushed again.
	 */
	public void addToHistory(int articleIndex, int pageIndex) {
		
		logAnalyticsForPageOpenEvent(articleIndex, pageIndex);
		
		HistoryItem item = new HistoryItem(articleIndex, pageIndex);
		if ( historyData.size() > 0 ) {
			HistoryItem topItem = historyData.peek();
			if ( topItem.isEqual(item) == true ) {
				return;
			}
		}
		
		historyData.push(item);
	}
	
	/**
	 * Needs two entries, so the first page is never popped. The target stays on top, so if it then
	 * plays, addToHistory does not push it again.
	 */
	public void goBack() {
		if ( historyData.size() > 1 ) {
			historyData.pop();
			HistoryItem item = historyData.peek();
			navigator.jumpTo(item.getArticleIndex(), item.getPageIndex());
		}
	}
	
	/**
	 * Stack.peek throws EmptyStackException if no page has been added yet.
	 */
	public Map<String, String> getCurrentPageDetailsForAnalytics() {

		HistoryItem item = historyData.peek();
		
		Map<String, String> values = getPageData(item.getArticleIndex(), item.getPageIndex());
		
		return values;
	}
}
