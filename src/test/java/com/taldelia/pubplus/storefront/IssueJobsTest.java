/*
 * Robolectric tests for what a user can do with one issue: open its detail view, download a free
 * issue from the detail view or the tile button, pause and resume a download, see a failed
 * download, and remove a downloaded issue. Each test opens the store front and its issue grid
 * through RunningApp helpers, taps a tile or detail-view button, then polls with waitFor until the
 * issue reaches the expected IssueState, because downloads finish off the main thread. Issue 101
 * is the free issue at grid position 0, and position 1 is a paid one.
 */
package com.taldelia.pubplus.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnorex.autoweek.R;
import com.taldelia.pubplus.RunningApp;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.storefront.bookmarks.BookmarksDbHelper;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class IssueJobsTest extends RunningApp {

	/**
	 * Tapping a tile's thumbnail adds an IssueDetailView to the content frame, and this helper
	 * takes the frame's last child, so it relies on the detail view being added on top.
	 */
	private static IssueDetailView openDetails(StoreFrontActivity store, GridView grid, int position) {
		tile(grid, position).findViewById(R.id.thumb).performClick();
		ViewGroup frame = (ViewGroup) store.findViewById(R.id.content_frame);
		return (IssueDetailView) frame.getChildAt(frame.getChildCount() - 1);
	}

	@Test
	public void detailViewShowsTheIssueAndDownloadsIt() throws Exception {
		StoreFrontActivity store = openStoreFront();
		GridView grid = openIssueList(store);
		// No detail view is opened until six local-path entries have been recorded, so the
		// thumbnail downloads are done first.
		waitFor("the thumbnails", () -> Utility.getSharedPrefForLocalPath(store).getAll().size() == 6);

		IssueDetailView paid = openDetails(store, grid, 1);
		assertEquals("Buy", ((Button) paid.findViewById(R.id.detailviewbuydownloadbtn)).getText().toString());
		paid.findViewById(R.id.detailviewclosebtn).performClick();
		assertNull(paid.getParent());

		IssueDetailView free = openDetails(store, grid, 0);
		assertEquals("Free sample issue with every page feature.", ((TextView) free.findViewById(R.id.detailViewText)).getText().toString());
		waitFor("the large thumbnail", () -> ((ImageView) free.findViewById(R.id.detailViewImage)).getDrawable() != null);
		Button download = (Button) free.findViewById(R.id.detailviewbuydownloadbtn);
		assertEquals("Download", download.getText().toString());
		download.performClick();
		// Download closes the detail view and starts the download in one tap; ARCHIVE is reached
		// only once every file is in.
		assertNull(free.getParent());
		waitFor("the download", () -> issueState(store, 101) == IssueState.ARCHIVE);
	}

	@Test
	public void tileButtonDownloadsEveryFileWithProgress() throws Exception {
		StoreFrontActivity store = openStoreFront();
		GridView grid = openIssueList(store);
		// The bar is taken from the tile before the click, so the checks after the download read
		// the same view that was updated.
		ProgressBar progress = (ProgressBar) tile(grid, 0).findViewById(R.id.downloadProgress);

		tile(grid, 0).findViewById(R.id.btn).performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor("the download", () -> issueState(store, 101) == IssueState.ARCHIVE);
		assertEquals(100, progress.getProgress());
		assertEquals(View.GONE, progress.getVisibility());

		// Each stored path must be a real file, and each page image named under article_images in
		// the issue's cached metadata.json must be a key of this map, so no page is left out.
		Map<String, ?> localPaths = Utility.getSharedPrefForLocalPath(store, 101).getAll();
		for (Object localPath : localPaths.values()) {
			assertTrue(new File((String) localPath).isFile());
		}
		String metadata = Utility.getFileContents(Utility.getIssueCacheFolder(store, "101") + "metadata.json");
		JSONArray articles = new JSONObject(metadata).getJSONObject("result").getJSONArray("buckets");
		for (int i = 0; i < articles.length(); i++) {
			JSONArray pages = articles.getJSONObject(i).getJSONArray("article_images");
			for (int j = 0; j < pages.length(); j++) {
				assertTrue(localPaths.containsKey(pages.getString(j)));
			}
		}
	}

	@Test
	public void failedDownloadPausesWithAnAlert() throws Exception {
		StoreFrontActivity store = openStoreFront();
		GridView grid = openIssueList(store);
		// With the server stopped, the download has nothing to fetch and fails.
		server.stop();

		tile(grid, 0).findViewById(R.id.btn).performClick();
		waitFor("the paused issue", () -> issueState(store, 101) == IssueState.PAUSED);
		waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Once the first alert shows, the short sleep and a main-looper idle let any further
		// queued alert show too, so the count of one catches repeated alerts.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void downloadPausesAndResumes() throws Exception {
		StoreFrontActivity store = openStoreFront();
		GridView grid = openIssueList(store);
		Button button = (Button) tile(grid, 0).findViewById(R.id.btn);

		// The second click pauses the download straight away, before it can finish; the third
		// click resumes it.
		button.performClick();
		button.performClick();
		assertEquals(IssueState.PAUSED, issueState(store, 101));
		button.performClick();
		assertEquals(IssueState.DOWNLOADING, issueState(store, 101));
		waitFor("the resumed download", () -> issueState(store, 101) == IssueState.ARCHIVE);
	}

	@Test
	public void archiveRemovesTheIssueAfterConfirmation() throws Exception {
		StoreFrontActivity store = openStoreFront();
		GridView grid = openIssueList(store);
		// A download and a bookmark come first, so removal has files, paths, progress and a
		// bookmark to clear.
		download(store, grid, 0, 101);
		BookmarksDbHelper bookmarks = new BookmarksDbHelper(store);
		bookmarks.addBookmark(101, 0, 1, "thumb");

		// On an archived issue the tile button asks for confirmation, and only its positive button
		// removes the issue; the idle runs what that click posts.
		tile(grid, 0).findViewById(R.id.btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(new File(Utility.getIssueCacheFolder(store, "101")).exists());
		assertTrue(Utility.getSharedPrefForLocalPath(store, 101).getAll().isEmpty());
		assertEquals(0, store.getSharedPreferences("downloadProgress_101", 0).getInt("filesDownloadedSoFar", 0));
		assertTrue(bookmarks.getBookmarkList().isEmpty());
		assertEquals(IssueState.READY_TO_DOWNLOAD, issueState(store, 101));
	}
}
