/*
 * Checks the helpers that the app's jobs rest on, running inside RunningApp's app and magazine
 * server. It covers screen and device sizes, the parsing of rectangles, sizes and dates, and
 * reading a file whose UTF-8 character straddles a chunk edge. It also covers bookmark rows, going
 * back through the read history, and how FileDownloader reuses a recorded file and reports a
 * failure.
 */
package com.taldelia.pubplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

import com.taldelia.pubplus.reader.Bounds;
import com.taldelia.pubplus.reader.ReadHistory;
import com.taldelia.pubplus.storefront.bookmarks.BookmarksDbHelper;
import com.taldelia.pubplus.storefront.download.FileDownloader;
import com.taldelia.pubplus.storefront.download.UrlDownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: sizes, rectangles, dates, bookmarks, history and downloads. */
public class RulesTest extends RunningApp {
	/**
	 * The Robolectric application, used as the context for every helper below.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void screenAndDataSizesAreReadAsTheCodeSays() {
		// 1080x1920 holds several listed sizes; the largest, 1080x1776, is picked.
		assertEquals(new Rect(0, 0, 1080, 1776), Utility.getCurrentContentSize(app));
		assertEquals("android_p_1080", Utility.getDeviceNameString(app));

		// The string holds two brace pairs, origin then size, so 10 and 20 become left and top,
		// and 300 and 400 become width and height.
		Bounds rect = Bounds.parseRect("{{10, 20}, {300, 400}}");
		assertEquals(10, rect.left);
		assertEquals(20, rect.top);
		assertEquals(300, rect.width);
		assertEquals(400, rect.height);
		assertEquals(400, Bounds.parseSize("{300, 400}").height);
		// Fields after the first bad number stay 0.
		Bounds bad = Bounds.parseRect("{{10, x}, {300, 400}}");
		assertEquals(10, bad.left);
		assertEquals(0, bad.width);

		Calendar launch = Calendar.getInstance();
		launch.setTime(Utility.getDateFromDateString("2026-12-01"));
		assertEquals(2026, launch.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, launch.get(Calendar.MONTH));
		assertEquals(1, launch.get(Calendar.DAY_OF_MONTH));
		assertNull(Utility.getDateFromDateString(""));
	}

	@Test
	public void aFileIsReadWholeAlthoughACharacterFallsAcrossTwoChunks() throws Exception {
		File text = new File(app.getCacheDir(), "text.json");
		// 4095 one-byte letters place the two UTF-8 bytes of é at bytes 4096 and 4097. The
		// character therefore falls across two 4096-byte chunks, and the whole string must still
		// come back unchanged.
		String written = "a".repeat(4095) + "\u00e9";
		java.nio.file.Files.write(text.toPath(), written.getBytes("UTF-8"));
		assertEquals(written, Utility.getFileContents(text.getPath()));
	}

	@Test
	public void bookmarksKeepOneRowAPageAndArchivingDropsOnlyThatIssues() {
		BookmarksDbHelper bookmarks = new BookmarksDbHelper(app);
		// Adding the same issue, article and page twice keeps one row, so the two distinct pages
		// give a list of 2.
		bookmarks.addBookmark(101, 0, 1, "a");
		bookmarks.addBookmark(101, 0, 1, "a");
		bookmarks.addBookmark(102, 2, 0, "b");
		assertEquals(2, bookmarks.getBookmarkList().size());

		// Archiving issue 101 removes only its bookmarks; the row of issue 102 stays.
		bookmarks.deleteAllBookmarks(101);
		assertFalse(bookmarks.isBookmarked(101, 0, 1));
		assertTrue(bookmarks.isBookmarked(102, 2, 0));
		bookmarks.deleteBookmark(102, 2, 0);
		assertTrue(bookmarks.getBookmarkList().isEmpty());
	}

	@Test
	public void historySkipsARepeatedPageAndBackKeepsTheFirst() {
		List<String> jumps = new ArrayList<String>();
		// The edition is set first, before the history singleton is made.
		AppConfiguration.currEditionId = "101";
		// The first lambda records each jump as article/page; the second names an article by its
		// index.
		ReadHistory.instantiate((article, page) -> jumps.add(article + "/" + page), index -> "Article " + index);
		ReadHistory history = ReadHistory.getInstance();
		history.addToHistory(0, 0);
		history.addToHistory(1, 2);
		// The repeated 1/2 entry is skipped, so the history holds 0/0 and then 1/2.
		history.addToHistory(1, 2);

		// The first goBack drops 1/2 and jumps to 0/0. The second finds nothing earlier, keeps 0/0
		// and makes no jump, so only "0/0" is recorded.
		history.goBack();
		history.goBack();
		assertEquals(List.of("0/0"), jumps);
	}

	@Test
	public void fileDownloaderReusesARecordedFileAndReportsAFailureAfterItsRetries() throws Exception {
		// These preferences record the local paths downloaded for edition 7, and all three
		// downloaders below share them.
		SharedPreferences paths = Utility.getSharedPrefForLocalPath(app, 7);
		String folder = app.getCacheDir() + "/";
		List<String> reported = new ArrayList<String>();
		UrlDownloadListener listener = new UrlDownloadListener() {
			public void onUrlDownload(String url, String localFilePath) {
				reported.add("done " + localFilePath);
			}

			public void onUrlDownloadFailed(String url) {
				reported.add("failed");
			}
		};
		// The server's URL ends in the API script; replacing that part with a file path gives a
		// direct file URL.
		String url = server.url().replace("api/pubserver.php", "files/live.html");
		FileDownloader first = new FileDownloader(url, folder, new ReentrantLock(), new ReentrantLock(), app, paths);
		first.setUrlDownloadListener(listener);
		// The first call downloads the file, reports it to the listener once and returns its local
		// path.
		String path = first.call();
		assertEquals(List.of("done " + path), reported);
		assertTrue(Utility.getFileContents(path).contains("Live feed"));

		// With the server stopped, the same URL is answered from the recorded path, and nothing
		// new is reported.
		server.stop();
		FileDownloader again = new FileDownloader(url, folder, new ReentrantLock(), new ReentrantLock(), app, paths);
		again.setUrlDownloadListener(listener);
		assertEquals(path, again.call());
		assertEquals(1, reported.size());

		// This URL was never recorded and cannot be fetched now. After its retries, call returns
		// null and reports one failure, and the earlier file stays on disk.
		FileDownloader missing = new FileDownloader(url + "?other", folder, new ReentrantLock(), new ReentrantLock(), app, paths);
		missing.setUrlDownloadListener(listener);
		assertNull(missing.call());
		assertEquals("failed", reported.get(1));
		assertTrue(new File(path).isFile());
	}
}
