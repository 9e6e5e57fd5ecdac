/*
 * Shows one issue as a row with a thumbnail, a title, an action button and a progress bar, and
 * keeps that display in step with the issue's state. setIssueData must be called first: it stores
 * the activity and issue, registers this view as a listener on the issue, and wires the thumbnail
 * and button clicks. Later changes arrive through onIssueDataChange, which compares the new data
 * with the snapshot in localCopy and redraws only the parts that differ. Clicks are routed by the
 * issue's current state to the IssueCommands handler, and each resulting action is also tagged as
 * an analytics event.
 */
package com.taldelia.pubplus.storefront;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsKeys;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.BitmapLoadPool;
import com.taldelia.pubplus.BitmapLoader;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.storefront.bookmarks.BookmarksDbHelper;
import com.taldelia.pubplus.storefront.bookmarks.IBookmarksCommands;
import com.taldelia.pubplus.storefront.download.IssueDownloader;
import com.garnorex.autoweek.R;

import java.util.Hashtable;
import java.util.Map;

public class IssueView extends LinearLayout implements View.OnClickListener, IssueListener {

	/**
	 * The live issue this view is bound to; its current state decides what a click does and what
	 * the button shows.
	 */
	Issue issue;
	/**
	 * Snapshot taken at binding and again after each change notification, so onIssueDataChange can
	 * tell which fields actually changed.
	 */
	Issue localCopy;
	View thumbnailView;
	TextView titleView;
	Button downloadButton;
	/**
	 * Looked up only the first time the DOWNLOADING state is shown, so it stays null before that
	 * and the other states check for null before hiding it.
	 */
	ProgressBar progressBar;
	/**
	 * Set in setIssueData and used for dialogs, preferences, resources, analytics and posting work
	 * to the UI thread.
	 */
	Activity act;
	IssueCommands issueCommandsHandler; 
	IssueDownloader downloadRequest;

	public IssueView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public IssueView(Context context) {
		super(context);
	}

	/**
	 * Click handlers call this handler without a null check, so it needs to be set before the user
	 * can tap the row.
	 */
	public void setIssueCommandsHandler(IssueCommands handler) {
		this.issueCommandsHandler = handler;
	}

	/**
	 * Asks for confirmation first; the issue's data is removed only when YES is pressed.
	 */
	public void archiveIssue() {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("Archive");
		builder.setMessage("Do you want to archive the issue?");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes the cached folder, then clears both per-edition preference files, then
				// deletes the edition's bookmarks; the bookmark step needs the edition id to parse
				// as an integer.
				try {
					String folderToDelete = Utility.getIssueCacheFolder(act, issue.getEditionId());		
					Utility.deleteDirectory(folderToDelete);

					//delete all local path entries
					SharedPreferences shared = act.getSharedPreferences("localpaths_" + issue.getEditionId(), Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = shared.edit();
					prefEditor.clear();
					prefEditor.commit();
					
					//delete all progress entries
					SharedPreferences downloadProgressPref = act.getSharedPreferences("downloadProgress_" + issue.getEditionId(), Context.MODE_PRIVATE);
					SharedPreferences.Editor downloadProgressPrefEditor = downloadProgressPref.edit();
					downloadProgressPrefEditor.clear();
					downloadProgressPrefEditor.commit();

					//delete all bookmarks
					IBookmarksCommands bookmarksCommandsHandler = new BookmarksDbHelper(act);
					bookmarksCommandsHandler.deleteAllBookmarks(Integer.parseInt(issue.getEditionId()));
					
				} catch(Exception e) {
					dialog.dismiss();
					return;
				}	
				dialog.dismiss();
				//update the state of the issue
				issue.setProgress(0);
				issue.setState(IssueState.READY_TO_DOWNLOAD);
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void setIssueData(Activity _act, Issue _issue) {
		act = _act;
		issue = _issue;
		// The copy is made before registering as a listener, so the first notification already has
		// a baseline to compare against.
		this.localCopy = new Issue(_issue);
		_issue.addListener(this);
		//first find the thumbnail and assign it
		thumbnailView = (ThumbnailView) findViewById(R.id.thumb);
		// An empty thumbnail string loads nothing. A URL containing http: is mapped to a local
		// path first, and if that mapping gives null no load is started.
		if (issue.getThumbnail().compareTo("") != 0) {
			String thumbnailUrl = issue.getThumbnail();
			if (thumbnailUrl.contains("http:")) {
				thumbnailUrl = Utility.getLocalPathForUrl(act, thumbnailUrl);
			}
			if (thumbnailUrl != null) {
				BitmapLoader thumbnailLoader = new BitmapLoader(act,thumbnailUrl,thumbnailView,null,true);
				BitmapLoadPool.loadBitmap(thumbnailLoader);
			}
		}

		thumbnailView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String eventToLog=null;
				// BUY, REVIEW and READY_TO_DOWNLOAD open the details screen; any other state, such
				// as DOWNLOADING, PAUSED or ARCHIVE, opens the issue itself.
				if (issue.getState() == IssueState.BUY ||
						issue.getState() == IssueState.REVIEW ||
						issue.getState() == IssueState.READY_TO_DOWNLOAD) {
					int editionId = Integer.parseInt(issue.getEditionId());
					issueCommandsHandler.displayDetails(editionId);					
					eventToLog = AnalyticsTags.OPEN_DETAIL_WINDOW;
				}
				else {
					int editionId = Integer.parseInt(issue.getEditionId());
					issueCommandsHandler.openIssue(editionId);
					eventToLog = AnalyticsTags.OPEN_ISSUE;
				}

				if (eventToLog !=null) {
					Map<String, String> values = new Hashtable<String,String>();
					values.put(AnalyticsKeys.ISSUE_ID, issue.getEditionId());
					values.put(AnalyticsKeys.ISSUE_TITLE, issue.getTitle());
					AnalyticsEngine.getInstance(act).tagEvent(eventToLog, values);
				}
				
			}
		});

		//then find the title view
		titleView = (TextView) this.findViewById(R.id.issueTitle);
		titleView.setText(this.issue.getTitle());

		//find the download button
		downloadButton = (Button) this.findViewById(R.id.btn);
		// This view is the listener; onClick passes the event on only when the source is this
		// button.
		downloadButton.setOnClickListener(this);

		//determine the state of this issue and adjust the display
		this.updateViewWithStateInfo(issue.getState());		
	}

	private void handleDownloadButtonClick() {
		String eventToLog = null;
		IssueState issueState = this.issue.getState();
		// READY_TO_DOWNLOAD, REVIEW and PAUSED start the download, DOWNLOADING pauses it and
		// ARCHIVE asks to archive; BUY matches no branch, so nothing happens and no event is
		// logged.
		if (issueState == IssueState.READY_TO_DOWNLOAD ||
				issueState == IssueState.REVIEW ||
				issueState == IssueState.PAUSED) {
			this.startDownload();
			// Resuming and starting fresh both go through startDownload; only the event name
			// differs.
			if (issueState == IssueState.PAUSED)
				eventToLog = AnalyticsTags.DOWNLOAD_RESUME;
			else
				eventToLog = AnalyticsTags.DOWNLOAD_START;
		}
		else if (issueState == IssueState.DOWNLOADING) {
			this.pauseDownload();
			eventToLog = AnalyticsTags.DOWNLOAD_PAUSE;
		}	
		else if (issueState == IssueState.ARCHIVE){
			this.archiveIssue();
			eventToLog = AnalyticsTags.ARCHIVE_ISSUE;
		}

		if (eventToLog !=null) {
			Map<String, String> values = new Hashtable<String,String>();
			values.put(AnalyticsKeys.ISSUE_ID, issue.getEditionId());
			values.put(AnalyticsKeys.ISSUE_TITLE, issue.getTitle());
			// The reference comparison holds because eventToLog was assigned directly from this
			// constant. Pause events also record the progress at that moment, e.g. "42".
			if (eventToLog == AnalyticsTags.DOWNLOAD_PAUSE) {
				values.put(AnalyticsKeys.PROGRESS, String.valueOf(issue.getProgress()));
			}
			AnalyticsEngine.getInstance(act).tagEvent(eventToLog, values);
		}
	}

	private void startDownload() {
		// Edition ids are held as strings but the handler takes ints, so a non-numeric id throws
		// NumberFormatException here.
		int editionId = Integer.parseInt(issue.getEditionId());
		issueCommandsHandler.startDownload(editionId);
	}

	private void pauseDownload() {
		//this issue is currently being downloaded, so we must cancel the download
		int editionId = Integer.parseInt(issue.getEditionId());
		issueCommandsHandler.stopDownload(editionId);
	}

	private Drawable getIconForButton() {
		// find the right icon to use for the button
		//and set it
		int resourceId = R.drawable.download;
		// BUY maps to -1 so the method returns null and the button has no background; REVIEW is
		// not listed and keeps the default download icon.
		switch(issue.getState()) {
		case BUY:
			resourceId = -1;
			break;
		case READY_TO_DOWNLOAD:
			resourceId = R.drawable.download;
			break;
		case DOWNLOADING:
			resourceId = R.drawable.pause;
			break;
		case PAUSED:
			resourceId = R.drawable.paused;
			break;
		case ARCHIVE:
			resourceId = R.drawable.archive;
			break;
		}

		return (resourceId == -1) ? null : act.getResources().getDrawable(resourceId);
	}

	@Override
	public void onClick(View v) {
		// The thumbnail has its own listener, so only the download button is handled here.
		if (v == downloadButton) {
			handleDownloadButtonClick();
		}
	}

	/*
	 * The issue from the store has gotten updated
	 * Check what data has changed and update appropriately.
	 * */ 
	@Override
	public void onIssueDataChange(Issue newData,int whatChanged) {
		//check what has changed
		if ((localCopy.getThumbnail().compareTo(newData.getThumbnail()) != 0)) {

			// Reloads the image using the same local-path rule as setIssueData.
			String thumbnailUrl = issue.getThumbnail();
			if (thumbnailUrl.contains("http:")) {
				thumbnailUrl = Utility.getLocalPathForUrl(act, thumbnailUrl);
			}
			if (thumbnailUrl != null) {
				BitmapLoader thumbnailLoader = new BitmapLoader(act,thumbnailUrl,thumbnailView,null,true);
				BitmapLoadPool.loadBitmap(thumbnailLoader);
			}
		}

		//check progress
		if (localCopy.getProgress() != newData.getProgress() && progressBar!=null) {
			// Any new progress value turns the spinner into a determinate bar; the bar exists only
			// after DOWNLOADING has been shown once.
			progressBar.setIndeterminate(false);
			progressBar.setProgress(issue.getProgress());
		}

		//check for title
		if (localCopy.getTitle().compareTo(newData.getTitle()) != 0) {
			titleView.setText(newData.getTitle());
		}

		if (localCopy.getState() != newData.getState()) {
			// A state change may be reported off the UI thread; updateViewWithStateInfo handles
			// that by reposting itself.
			this.updateViewWithStateInfo(newData.getState());
		}
		// Taken last, so every check above compares against the data from the previous
		// notification.
		this.localCopy = new Issue(newData);
	}

	private void updateViewWithStateInfo(final IssueState newState) {		
		// Off the main thread, the same call is reposted through runOnUiThread and this call
		// returns, so the view changes below run only on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			final IssueState issueState = newState;
			final IssueView view = this;
			act.runOnUiThread(new Runnable() {
				public void run() {
					view.updateViewWithStateInfo(issueState);
				}
			});
		}
		else {
			//record this state info into our prefs
			SharedPreferences progressPref = act.getSharedPreferences("downloadProgress_" + issue.getEditionId(), Context.MODE_PRIVATE);
			SharedPreferences.Editor progressPrefEditor = progressPref.edit();
			progressPrefEditor.putInt("state",issue.getState().getValue());		
			progressPrefEditor.commit();

			// The button is made visible first and hidden again only for BUY; its background comes
			// from getIconForButton for the issue's state.
			downloadButton.setVisibility(View.VISIBLE);
			downloadButton.setBackground(getIconForButton());
			switch(newState) {
				case BUY:
					titleView.setVisibility(View.VISIBLE);
					downloadButton.setVisibility(View.INVISIBLE);
					break;
	
				case READY_TO_DOWNLOAD:
				case REVIEW:
					if (progressBar!=null) {
						progressBar.setVisibility(View.GONE);
					}
					titleView.setVisibility(View.VISIBLE);
					break;
	
				case DOWNLOADING:
	
					if (progressBar == null) {
						progressBar = (ProgressBar) this.findViewById(R.id.downloadProgress);
					}
					// Progress 0 means nothing is known yet, so the bar spins indeterminately; a
					// value of 35 instead shows a determinate bar at 35.
					if (issue.getProgress() == 0) {
						progressBar.setIndeterminate(true);				
					}
					else {
						progressBar.setIndeterminate(false);
						progressBar.setProgress(issue.getProgress());
					}
					progressBar.setVisibility(View.VISIBLE);
					// The bar takes the title's place during a download; the other states show the
					// title again.
					titleView.setVisibility(View.GONE);
					break;
	
				case PAUSED:
					if (progressBar!=null) {
						progressBar.setVisibility(View.GONE);
					}				
					titleView.setVisibility(View.VISIBLE);
					break;
	
				case ARCHIVE:
					if (progressBar!=null) {
						progressBar.setVisibility(View.GONE);
					}
	
					titleView.setVisibility(View.VISIBLE);
					break;
			}	
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		//after we have laid out the view, we need to position
		//the title text view to not overlap the button
		//this will be easier if we do this after the layout has
		//happened, as we will have useful information to
		//position the title text view properly

		//the title text view's right bound is set to the left edge
		//of the button (minus the margin) so that the ellipsis will appear properly
		TextView title = (TextView)this.findViewById(R.id.issueTitle);
		View btn = this.findViewById(R.id.btn);

		// The cast needs the title to sit in a RelativeLayout. For example, a button whose left
		// edge is at 300 with a title right margin of 10 gives the title a right edge of 290.
		RelativeLayout.LayoutParams titleViewParams = (RelativeLayout.LayoutParams)title.getLayoutParams();
		int titleViewRight = btn.getLeft() - titleViewParams.rightMargin;
		// Calling layout directly moves the title without a new layout request; each later layout
		// pass repeats this adjustment.
		title.layout(title.getLeft(), title.getTop(), titleViewRight, title.getBottom());

		//we also need to ensure that the title ellipsizes at the end
		title.setEllipsize(TextUtils.TruncateAt.END);
	}

}
