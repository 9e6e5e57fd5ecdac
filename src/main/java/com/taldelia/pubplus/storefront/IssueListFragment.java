/*
 * Shows the magazine's issues in a grid and drives their purchase, download and sign-in states.
 * onCreateView starts a StoreFrontDownloader whose callback, onIssueListDownload, builds one Issue
 * per JSON entry, restores each issue's saved state and progress, queues thumbnail downloads on a
 * shared thread pool, queries purchases and then builds the grid views. Later callbacks from
 * downloaders, the purchase handler and sign-in code change Issue states in issueDataList. State
 * changes reported back through onIssueDataChange are written to per-edition SharedPreferences.
 * Callbacks that may arrive on a worker thread re-post themselves to the UI thread before touching
 * the list.
 */
package com.taldelia.pubplus.storefront;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsKeys;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.reader.ReaderActivity;
import com.taldelia.pubplus.storefront.download.FileDownloader;
import com.taldelia.pubplus.storefront.download.IStoreDownloadListener;
import com.taldelia.pubplus.storefront.download.IssueDownloadListener;
import com.taldelia.pubplus.storefront.download.IssueDownloader;
import com.taldelia.pubplus.storefront.download.StoreFrontDownloader;
import com.taldelia.pubplus.storefront.download.UrlDownloadListener;
import com.garnorex.autoweek.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueListFragment extends Fragment implements
		IStoreDownloadListener, IssueDownloadListener, UrlDownloadListener,
		IssueListener, IssueCommands, InAppPurchaseListener {
	GridView issueGrid;
	/**
	 * One prebuilt view per Issue, in the same order as issueDataList; replaced as a whole each
	 * time a list arrives.
	 */
	ArrayList<IssueView> issueViewList;
	JSONArray issueList;
	IssueListAdapter issueListAdapter;
	Hashtable<String, Integer> urlToEditionId;

	/**
	 * Created lazily on the first list download together with both locks, then reused on every
	 * refresh; onDestroy shuts it down.
	 */
	ExecutorService executor;
	/**
	 * Both locks are handed to every FileDownloader so the tasks share them.
	 */
	ReentrantLock fileLock;
	ReentrantLock sharedPrefLock;
	/**
	 * Null until the first list arrives; the sign-in and sign-out methods skip all work while it
	 * is null.
	 */
	ArrayList<Issue> issueDataList;
	/**
	 * Created by the first startDownload; stopDownload looks up the running downloader here, and a
	 * second start for the same edition replaces the entry.
	 */
	Hashtable<Integer, IssueDownloader> editionToDownloadMap;
	IssueDetailView detailView;
	/**
	 * The container passed to onCreateView; displayDetails adds detail views to it.
	 */
	ViewGroup parent;
	ReaderActivity issueReader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parent = container;
		issueGrid = (GridView) inflater.inflate(R.layout.issuelistview, null);
		// The list fetch runs asynchronously, so the grid has no adapter until onIssueListDownload
		// sets one.
		StoreFrontDownloader storeReq = new StoreFrontDownloader(getActivity(),
				AppConfiguration.kPubId, AppConfiguration.kMagId);
		storeReq.setStoreDownloadListener(this);
		storeReq.execute();
		return issueGrid;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The thumbnails' threads end with the fragment.
		if (executor != null)
			executor.shutdown();
	}

	/**
	 * getView ignores convertView and hands back the stored IssueView, so each position always
	 * shows the same view instance; the adapter holds the fragment's list itself, not a copy.
	 */
	public class IssueListAdapter extends BaseAdapter {
		ArrayList<IssueView> issueViews;

		IssueListAdapter(ArrayList<IssueView> _issueViewList) {
			issueViews = _issueViewList;
		}

		@Override
		public int getCount() {
			return issueViews.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position index rather than an Issue.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		// return the prebuilt view for this position
		public View getView(int position, View convertView, ViewGroup parent) {
			return issueViews.get(position);
		}
	}

	/**
	 * Each view is bound to its Issue and given this fragment as its IssueCommands handler, so its
	 * buttons come back to startDownload, stopDownload, openIssue and displayDetails.
	 */
	private void loadAllIssueViews(ArrayList<Issue> issueDataList) {

		issueViewList = new ArrayList<IssueView>();
		for (int i = 0; i < issueDataList.size(); i++) {

			Issue issueData = issueDataList.get(i);

			IssueView issueView = (IssueView) getActivity()
					.getLayoutInflater().inflate(R.layout.issueview, null);

			issueView.setIssueData(getActivity(), issueData);

			issueView.setIssueCommandsHandler(this);

			issueViewList.add(issueView);

		}
	}

	// Get the IssueState from SharedPreferences
	private IssueState getIssueStateFromSharedPref(String editionId,
			IssueState defaultState) {

		// Each edition has its own preferences file named "downloadProgress_" plus the id, for
		// example "downloadProgress_42"; a missing "state" key yields defaultState's code.
		SharedPreferences progressPref = getActivity().getSharedPreferences(
				"downloadProgress" + "_" + editionId, android.content.Context.MODE_PRIVATE);
		int stateIntVal = progressPref.getInt("state", defaultState.getValue());

		// fromInt gives null for a stored code outside 0 to 5.
		return IssueState.fromInt(stateIntVal);

	}

	// Put the current IssueState into SharedPreferences
	private void putIssueStateInSharedPref(String editionId, IssueState state) {
		SharedPreferences progressPref = getActivity().getSharedPreferences(
				"downloadProgress" + "_" + editionId, android.content.Context.MODE_PRIVATE);

		SharedPreferences.Editor progressPrefEditor = progressPref.edit();
		progressPrefEditor.putInt("state", state.getValue());
		// commit writes synchronously, so the state is stored before this method returns.
		progressPrefEditor.commit();
	}

	/**
	 * Percentage from two stored counters with integer division: 7 of 20 files gives 700 / 20 =
	 * 35; a zero or missing total returns 0 and avoids dividing by zero.
	 */
	private int getDownloadProgressFromSharedPref(String editionId) {
		SharedPreferences progressPref = getActivity().getSharedPreferences(
				"downloadProgress" + "_" + editionId, android.content.Context.MODE_PRIVATE);
		int filesDownloadedSoFar = progressPref
				.getInt("filesDownloadedSoFar", 0);
		int filesToDownload = progressPref.getInt("filesToDownload", 0);
		int progress = 0;
		if (filesToDownload > 0) {
			progress = ((filesDownloadedSoFar * 100) / filesToDownload);
		}
		return progress;
	}

	// called after fetching the latest available content list from server.
	// Need to read values computed at runtime from the old data and apply them
	// to this new list.
	private void copyCurrentRuntimeValues(ArrayList<Issue> fromIssueList,
			ArrayList<Issue> toIssueList) {
		// Nested scan: every new issue whose edition id matches an old one takes the old in-memory
		// progress and state; new issues without a match keep the values read from preferences.
		for (int i = 0; i < fromIssueList.size(); i++) {
			Issue fromIssue = fromIssueList.get(i);
			for (int j = 0; j < toIssueList.size(); j++) {
				Issue toIssue = toIssueList.get(j);
				if (fromIssue.getEditionId().equals(toIssue.getEditionId())) {
					toIssue.setProgress(fromIssue.getProgress());
					toIssue.setState(fromIssue.getState());
				}
			}
		}
	}

	@Override
	public void onIssueListDownload(JSONArray _issueList) {

		// Downloaders may call back on a worker thread; views and the list must change on the main
		// thread, so the call is re-posted there and re-entered, where this check then fails.
		if (Looper.myLooper() != Looper.getMainLooper()) {

			final JSONArray issueListArg = _issueList;
			final IssueListFragment fragment = this;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					fragment.onIssueListDownload(issueListArg);

				}
			});

		} else {

			issueList = _issueList;

			if (executor == null) {
				// At most ten thumbnail downloads run at once.
				executor = Executors.newFixedThreadPool(10);
				fileLock = new ReentrantLock();
				sharedPrefLock = new ReentrantLock();
			}
			String folderPath = Utility.getMagazineCacheFolder(getActivity());

			ArrayList<Issue> oldIssueDataList = null;

			// The previous list is kept so its in-memory progress and state can be carried over
			// after the new list is built.
			if (issueDataList != null) {
				// server is being interrogated for new content
				oldIssueDataList = issueDataList;
			}

			// Build issue data list from json object
			// and also download the thumbnails

			issueDataList = new ArrayList<Issue>();
			ArrayList<String> detailViewThumbList = new ArrayList<String>();

			SharedPreferences localFileMap = getActivity().getSharedPreferences(
					"localpaths", android.content.Context.MODE_PRIVATE);

			// Collects the product ids of paid issues for the purchase query.
			List<String> skuList = new ArrayList<String>();

			for (int i = 0; i < issueList.length(); i++) {
				// An entry without a required field is left out, and the entries after it are read.
				try {
					JSONObject issue = issueList.getJSONObject(i);

					String thumbnailUrl = issue.getString("image");
					// The detail thumbnail name is derived by swapping the file name,
					// ".../thumbnail.jpg" becoming ".../thumbnail_latest.jpg"; a URL without that
					// text is used as is. It is added before the required fields below are read,
					// so a skipped entry still gets its detail thumbnail queued.
					String detailViewThumbnailUrl = thumbnailUrl.replace("thumbnail.jpg", "thumbnail_latest.jpg");
					detailViewThumbList.add(detailViewThumbnailUrl);
					// getString throws JSONException on a missing field, skipping this entry,
					// while the optString fields fall back to an empty string.
					String editionId = issue.getString("editionid");
					String issueDescription = issue
							.optString("issue_description");
					String productId = issue.optString("productid");
					String issueType = issue.getString("issue_type");
					String launchDateStr = issue.optString("launch_date");
					Date launchDate = Utility
							.getDateFromDateString(launchDateStr);

					// A non-free issue with a product id starts in BUY and joins the purchase
					// query; a "free" issue, or any issue with an empty product id, starts
					// READY_TO_DOWNLOAD.
					IssueState defaultState = IssueState.BUY;

					if ((issueType.compareTo("free") != 0)
							&& (productId != null) && (!productId.isEmpty())) {
						skuList.add(productId);
					} else {
						defaultState = IssueState.READY_TO_DOWNLOAD;
					}

					Issue issueData = new Issue(editionId, productId,
							issue.getString("issue_display"), launchDate,
							thumbnailUrl, issueDescription, 0);

					// A saved state always overrides the default; the default only applies to an
					// edition never saved before.
					IssueState oldState = getIssueStateFromSharedPref(
							editionId, defaultState);

					// transfer the last known values of progress and state to the
					// newly read data
					issueData.setProgress(getDownloadProgressFromSharedPref(editionId));
					issueData.setState(oldState);
					issueData.addListener(this);

					issueDataList.add(issueData);

					// IssueDownloader keeps a URL-to-Future map through its static methods; a
					// thumbnail already recorded there is not queued again on a refresh.
					if (IssueDownloader.getFutureForUrl(thumbnailUrl) == null) {
						// Download the thumbnail
						FileDownloader task = new FileDownloader(thumbnailUrl,
								folderPath, fileLock, sharedPrefLock,
								getActivity(), localFileMap);
						task.setUrlDownloadListener(this);
						Future<String> result = executor.submit(task);

						IssueDownloader.addToFutureUrlMap(thumbnailUrl, result);
					}

				} catch (JSONException e) {

				}
			}

			//Download the thumbnail that shows on the detail view screen when you click on the issue
			for (int i = 0; i < detailViewThumbList.size(); i++) {
				String url = detailViewThumbList.get(i);
				// Unlike the grid thumbnails, these tasks are neither recorded in the URL map nor
				// given a listener, and they are queued on every list download.
				FileDownloader task = new FileDownloader(url,
					folderPath, fileLock, sharedPrefLock,
					getActivity(), localFileMap);
				executor.submit(task);

			}

			// Runs after the loop so in-memory values from the running session win over those read
			// from preferences.
			if (oldIssueDataList != null) {
				copyCurrentRuntimeValues(oldIssueDataList, issueDataList);
			}

			// Queries the purchase handler with the SKUs of the paid issues gathered above.
			InAppPurchaseHandler.getInstance().getPurchasedItemsList(skuList);

			loadAllIssueViews(issueDataList);
			// A fresh adapter over the rebuilt views replaces whatever the grid showed before.
			issueListAdapter = new IssueListAdapter(issueViewList);
			issueGrid.setAdapter(issueListAdapter);

		}

	}

	// Updates issue progress while articles are being downloaded.
	@Override
	public void onUrlDownload(String url, String localPath,
			Hashtable<String, String> downloadContext) {

		// Only "articles" downloads carrying a "progress" value change anything; thumbnails and
		// other kinds are ignored.
		String downloading = downloadContext.get("downloading");

		if (downloading.compareTo("thumbnails") != 0) {
			if (downloading.compareTo("articles") == 0) {

				String editionIdStr = downloadContext.get("editionId");
				String progressStr = downloadContext.get("progress");

				if (progressStr != null) {
					int progress = Integer.parseInt(progressStr);

					for (int i = 0; i < issueDataList.size(); i++) {
						Issue issueData = issueDataList.get(i);
						// No break, so every issue with this edition id gets the new progress.
						if (issueData.getEditionId().compareTo(editionIdStr) == 0) {
							issueData.setProgress(progress);
						}

					}

				}

			}
		}

	}

	// This callback is only used for thumbnails
	@Override
	public void onUrlDownload(String url, String localPath) {
		for (int i = 0; i < issueDataList.size(); i++) {
			Issue issueData = issueDataList.get(i);
			// Matches the remote URL still stored as the thumbnail; once rewritten to the local
			// path, that issue no longer matches.
			if (issueData.getThumbnail().compareTo(url) == 0) {
				issueData.setThumbnail(localPath);
				break;
			}

		}
	}

	// This callback is only used for thumbnails
	@Override
	public void onUrlDownloadFailed(String url) {

	}

	@Override
	public void onIssueDownloadFailed(int issueId) {

		if (Looper.myLooper() == Looper.getMainLooper()) {

			// The int id is compared as text, so 42 becomes "42" and matches only an edition id
			// stored exactly as "42".
			String issueIdStr = Integer.valueOf(issueId).toString();

			for (int i = 0; i < issueDataList.size(); i++) {
				Issue issueData = issueDataList.get(i);
				if (issueData.getEditionId().compareTo(issueIdStr) == 0) {
					// Marks only the first matching issue PAUSED and shows one alert.
					issueData.setState(IssueState.PAUSED);
					Utility.displayAlert(getActivity(), "Download could not be completed");
					break;

				}

			}

		} else {
			final int editionIdArg = issueId;
			final IssueListFragment fragment = this;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					fragment.onIssueDownloadFailed(editionIdArg);

				}
			});

		}
	}

	private void logAnalyticsForDownloadComplete(Issue issueData){
		Map<String, String> values = new Hashtable<String, String>();
		values.put(AnalyticsKeys.ISSUE_ID, issueData.getEditionId());
		values.put(AnalyticsKeys.ISSUE_TITLE, issueData.getTitle());
		AnalyticsEngine engine = AnalyticsEngine.getInstance(null);
		engine.tagEvent(AnalyticsTags.DOWNLOAD_COMPLETE, values);
	}

	@Override
	public void onProgressUpdate(int editionId, int progress) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			final int editionIdArg = editionId;
			final int progressArg = progress;
			final IssueListFragment fragment = this;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					fragment.onProgressUpdate(editionIdArg, progressArg);

				}
			});

		} else {
			// Same text comparison as in onIssueDownloadFailed; every matching issue gets the new
			// progress.
			String editionIdStr = Integer.valueOf(editionId).toString();

			for (int i = 0; i < issueDataList.size(); i++) {
				Issue issueData = issueDataList.get(i);
				if (issueData.getEditionId().compareTo(editionIdStr) == 0) {
					issueData.setProgress(progress);

					// This class never sets ARCHIVE, so the completion event depends on the state
					// having been changed elsewhere before this update arrives.
					if(issueData.getState() == IssueState.ARCHIVE) {
						logAnalyticsForDownloadComplete(issueData);
					}

				}

			}

		}

	}

	@Override
	public void startDownload(int editionId) {

		Issue issue = getIssueForEditionId(editionId);

		// The state is set before the downloader starts, so the view shows DOWNLOADING right away.
		issue.setState(IssueState.DOWNLOADING);

		IssueDownloader downloadRequest = new IssueDownloader(getActivity(),
				AppConfiguration.kPubId, AppConfiguration.kMagId, editionId);

		downloadRequest.setIssueDownloadListener(this);

		if (editionToDownloadMap == null) {
			editionToDownloadMap = new Hashtable<Integer, IssueDownloader>();
		}

		// Recorded so stopDownload can reach this downloader later.
		editionToDownloadMap.put(editionId, downloadRequest);

		downloadRequest.execute();

	}

	@Override
	public void stopDownload(int editionId) {
		// Pause the issue
		Issue issue = getIssueForEditionId(editionId);

		// The issue is paused even when no downloader is recorded for it.
		issue.setState(IssueState.PAUSED);

		if (editionToDownloadMap != null) {
			IssueDownloader downloadRequest = editionToDownloadMap
					.get(editionId);
			if (downloadRequest != null) {
				downloadRequest.stopDownload();
			}
		}

	}

	@Override
	public void archiveIssue(int editionId) {

	}

	private Issue getIssueForEditionId(int editionId) {
		for (int i = 0; i < issueDataList.size(); i++) {
			Issue issueData = issueDataList.get(i);
			// parseInt throws NumberFormatException for a non-numeric edition id; when nothing
			// matches the method returns null.
			int cacheEditionId = Integer.parseInt(issueData.getEditionId());
			if (cacheEditionId == editionId) {
				return issueData;
			}

		}

		return null;
	}

	@Override
	public void displayDetails(int editionId) {
		// Each call inflates a new detail view and adds it to the container on top of the grid;
		// the fragment serves as both of its handlers.
		detailView = (IssueDetailView) getActivity().getLayoutInflater()
				.inflate(R.layout.detailview, null);
		detailView.Initialize(getActivity(),
				getIssueForEditionId(editionId), parent, this, this);
		parent.addView(detailView);
	}

	@Override
	public void onIssueDataChange(Issue updated, int whatChanged) {

		// Only state changes are saved, which is what lets getIssueStateFromSharedPref restore
		// them on the next list download; progress is not saved here.
		switch (whatChanged) {
		case Issue.STATE_CHANGED:
			putIssueStateInSharedPref(updated.getEditionId(),
					updated.getState());
			break;
		}

	}

	@Override
	public void openIssue(int editionId) {
		// The reader receives the edition id as a String extra under "issueId".
		Intent magazineViewer = new Intent(getActivity(), ReaderActivity.class);
		magazineViewer
				.putExtra("issueId", String.valueOf(editionId));
		getActivity().startActivity(magazineViewer);

	}

	private Issue findIssueWithProductId(String productId) {
		for (int i = 0; i < issueDataList.size(); i++) {
			Issue issue = issueDataList.get(i);
			// Returns the first issue with this product id; free issues hold an empty product id
			// and never match a non-empty one.
			if (issue.getProductId().compareTo(productId) == 0) {
				return issue;
			}

		}
		return null;

	}

	private Issue getLatestIssue() {
		Issue latestIssue = null;
		for (int i = 0; i < issueDataList.size(); i++) {
			Issue issue = issueDataList.get(i);
			if (latestIssue == null) {
				latestIssue = issue;
				continue;
			}

			// Strict greater-than, so on equal launch dates the issue earlier in the list stays
			// the latest; an empty list gives null.
			if (issue.getLaunchDate().compareTo(latestIssue.getLaunchDate()) > 0) {
				latestIssue = issue;
				continue;
			}

		}

		return latestIssue;
	}

	// Unlocks the most recent issue if it is still for sale.
	private void makeLastIssueDownloadable() {

		if (issueDataList.size() > 0) {

			Issue latestIssue = getLatestIssue();
			if (latestIssue != null) {
				// Only an issue still in BUY is changed; any other state is left alone.
				if (latestIssue.getState() == IssueState.BUY) {
					latestIssue.setState(IssueState.READY_TO_DOWNLOAD);
				}
			}

		}

	}

	// The user has purchased the subscription.
	// Allow him to download all issues that have a release date >= subscription
	// purchase date
	private void makeIssuesDownloadable(Product subscription) {
		// An issue still in BUY becomes READY_TO_DOWNLOAD when its launch date is on or after the
		// purchase time; earlier issues stay in BUY.
		Date purchaseDate = subscription.getPurchaseTime();
		if (purchaseDate != null) {

			// Here we are iterating through the issue data list.
			// But, a better way could be to iterate through the list of
			// products.

			for (int i = 0; i < issueDataList.size(); i++) {
				Issue issue = issueDataList.get(i);

				if (issue.getState() == IssueState.BUY) {

					Date launchDate = issue.getLaunchDate();
					if (launchDate != null) {
						if (launchDate.compareTo(purchaseDate) >= 0) {
							issue.setState(IssueState.READY_TO_DOWNLOAD);
						}
					}
				}

			}
		}

		// Runs even when the purchase time is null, so the latest issue is unlocked by any
		// purchased subscription.
		makeLastIssueDownloadable();

	}

	// Implementation of InAppPurchaseListener
	@Override
	public void onProductListAvailable(List<Product> productList) {
		for (int i = 0; i < productList.size(); i++) {
			Product product = productList.get(i);

			// Find the issue that is associated with this product
			Issue issue = findIssueWithProductId(product.getProductId());

			// The else branch is also taken when an issue exists but is no longer in BUY; its
			// product id is then looked up as a subscription.
			if ((issue != null) && (issue.getState() == IssueState.BUY)) {

				if (product.isPurchased()) {
					issue.setState(IssueState.READY_TO_DOWNLOAD);
				} else {
					// An unpurchased issue stays in BUY and shows the store price.
					issue.setPrice(product.getPrice());
				}

			} else {
				// There is no issue attached to this product.
				// Perhaps, this product is a subscription, and we can
				// search the metadata with the product id.

				Product subscription = MagazineMetadata.getInstance(
						getActivity()).findProductWithId(
						product.getProductId());

				if (subscription != null) {
					// The metadata subscription takes its title and price from the store's
					// product.
					subscription.setTitle(product.getTitle());
					subscription.setPrice(product.getPrice());

					if (product.isPurchased()) {
						// user has purchased the subscription.
						makeIssuesDownloadable(subscription);

					}

				}

			}

		}

	}

	@Override
	public void onProductPurchased(String productId) {

		Issue issue = findIssueWithProductId(productId);
		// A single issue in BUY becomes downloadable; any other id is tried as a subscription.
		if ((issue != null) && (issue.getState() == IssueState.BUY)) {

			// This issue is now ready to download.
			issue.setState(IssueState.READY_TO_DOWNLOAD);

			logAnalyticsBoughtIssue(issue);

		} else {
			// Handle subscription.
			Product subscription = MagazineMetadata.getInstance(getActivity())
					.findProductWithId(productId);

			if (subscription != null) {
				logAnalyticsBoughtSubscription(productId);
				makeIssuesDownloadable(subscription);
			}

		}

	}

	private void logAnalyticsBoughtIssue(Issue issue){
		Map<String, String> values = new Hashtable<String, String>();
		values.put(AnalyticsKeys.ISSUE_TITLE, issue.getTitle());
		values.put(AnalyticsKeys.ISSUE_ID, issue.getEditionId());
		values.put(AnalyticsKeys.PRODUCT_ID, issue.getProductId());
		AnalyticsEngine engine = AnalyticsEngine.getInstance(getActivity());
		engine.tagEvent(AnalyticsTags.COMPLETE_BUY_ISSUE, values);
	}

	private void logAnalyticsBoughtSubscription(String productId){
		// Looks the product up again to get its title for the event.
		Product product = MagazineMetadata.getInstance(getActivity()).findProductWithId(productId);
		Map<String, String> values = new Hashtable<String, String>();
		values.put(AnalyticsKeys.PRODUCT_TITLE, product.getTitle());
		values.put(AnalyticsKeys.PRODUCT_ID, productId);
		AnalyticsEngine engine = AnalyticsEngine.getInstance(getActivity());
		engine.tagEvent(AnalyticsTags.COMPLETE_BUY_SUBSCRIPTION, values);
	}

	private void logAnalyticsSignedIn(){
		Map<String, String> values = new Hashtable<String, String>();
		AnalyticsEngine engine = AnalyticsEngine.getInstance(getActivity());
		engine.tagEvent(AnalyticsTags.SIGNED_IN, values);
	}

	public void onSignIn() {

		if (issueDataList != null) {
			for (int i = 0; i < issueDataList.size(); i++) {
				Issue issue = issueDataList.get(i);

				// Every issue still in BUY becomes REVIEW; issues in other states keep them.
				if (issue.getState() == IssueState.BUY) {
					// allow user to review all issues that would otherwise be
					// available only after subscription.
					issue.setState(IssueState.REVIEW);

				}

			}

			// The event is logged only when a list is loaded.
			logAnalyticsSignedIn();
		}

	}

	// User signed in with a paid subscription.
	// Allow user to review issues that have a release date within the period of
	// the subscription.
	public void onSignIn(Date startDate, Date endDate) {

		if (issueDataList != null) {
			for (int i = 0; i < issueDataList.size(); i++) {
				Issue issue = issueDataList.get(i);

				if (issue.getState() == IssueState.BUY) {

					Date issueLaunchDate = issue.getLaunchDate();
					// Both bounds are inclusive: a launch date equal to the start or the end date
					// counts as inside the subscription.
					if (issueLaunchDate.compareTo(startDate) >= 0) {
						if (issueLaunchDate.compareTo(endDate) <= 0) {
							issue.setState(IssueState.REVIEW);
						}
					}

				}

			}

			logAnalyticsSignedIn();
		}

	}

	public void onSignOut() {
		if (issueDataList != null) {
			for (int i = 0; i < issueDataList.size(); i++) {
				Issue issue = issueDataList.get(i);

				// Only REVIEW reverts to BUY, so issues unlocked by a purchase stay downloadable
				// after sign-out.
				if (issue.getState() == IssueState.REVIEW) {
					// disable review.
					issue.setState(IssueState.BUY);
				}

			}

			logAnalyticsSignedOut();
		}

	}

	private void logAnalyticsSignedOut(){
		Map<String, String> values = new Hashtable<String, String>();
		AnalyticsEngine engine = AnalyticsEngine.getInstance(getActivity());
		engine.tagEvent(AnalyticsTags.SIGNED_OUT, values);
	}

}
