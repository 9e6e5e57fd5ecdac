/*
 * Runs the reader on the sample issue. Its outer pager lays the articles side by side, and each
 * article is a vertical pager of page views. The tests swipe, tap, use the menu and open the
 * reader from a bookmark. The static helpers reach into those views and are shared with
 * FeaturesTest. swipe sends made-up touch events and then steps the pager's settling by hand.
 */
package com.taldelia.pubplus.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import android.view.ViewGroup;
import android.widget.GridView;

import com.garnorex.autoweek.R;
import com.taldelia.pubplus.RunningApp;
import com.taldelia.pubplus.storefront.StoreFrontActivity;
import com.taldelia.pubplus.storefront.bookmarks.BookmarksDbHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class ReaderTest extends RunningApp {

	static ViewPager articles(ReaderActivity reader) {
		return (ViewPager) reader.findViewById(R.id.magazineview);
	}

	static ArticleView article(ReaderActivity reader, int index) {
		// The adapter's item at an index is the article's view itself.
		return (ArticleView) reader.adapter.getItem(index);
	}

	/** The page view that the article's pager holds for a page. */
	static PageView page(ArticleView article, int index) {
		// Only the pages that the article's pager currently holds are searched, each as the first
		// child of its wrapper. Returns null when the page is not held.
		for (int i = 0; i < article.mPager.getChildCount(); i++) {
			PageView page = (PageView) ((ViewGroup) article.mPager.getChildAt(i)).getChildAt(0);
			if (page.pageIndex == index) {
				return page;
			}
		}
		return null;
	}

	private static void swipeUp(View view) {
		// A drag from 80% to 20% of the height at mid-width moves upward, which the vertical pager
		// takes as a move to the next page.
		swipe(view, 0.5f, 0.8f, 0.5f, 0.2f);
	}

	/** Drags a finger across the view between two points, given as fractions of its size. */
	private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
		long time = SystemClock.uptimeMillis();
		for (int step = 0; step <= 10; step++) {
			// Eleven events 10 ms apart: a down at step 0, nine moves, and an up at step 10.
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Each point is interpolated linearly; for example, step 5 of a swipe from 0.8 to 0.2
			// lies at 0.5 of the size.
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, action,
					view.getWidth() * (fromX + (toX - fromX) * step / 10), view.getHeight() * (fromY + (toY - fromY) * step / 10), 0));
		}
		// Robolectric draws nothing, so the pager's settling is stepped here as drawing would step it:
		// a second on, the scroll reaches its page, then ends and lays out the pages around it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		view.computeScroll();
		view.computeScroll();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void readerShowsTheDownloadedPagesTopToBottomAndATapTogglesTheActionBar() throws Exception {
		ReaderActivity reader = openSampleIssue();
		// Three articles, the first of which has three pages.
		assertEquals(3, articles(reader).getAdapter().getCount());
		ArticleView first = article(reader, 0);
		assertEquals(3, first.mPager.getAdapter().getCount());

		PageView cover = page(first, 0);
		waitFor("the page image", () -> cover.getBackground() != null);
		// The action bar starts hidden, and each tap on a page toggles it.
		assertFalse(reader.getActionBar().isShowing());
		cover.performClick();
		assertTrue(reader.getActionBar().isShowing());
		cover.performClick();
		assertFalse(reader.getActionBar().isShowing());

		// A swipe up moves to the first article's second page without changing the article.
		swipeUp(first.mPager);
		ShadowLooper.idleMainLooper();
		assertEquals(1, first.mPager.getCurrentItem());
		assertEquals(0, articles(reader).getCurrentItem());
	}

	@Test
	public void anArticleSwipedTwoAwayAndBackShowsThePageItWasLeftOnAndPlaysIt() throws Exception {
		ReaderActivity reader = openSampleIssue();
		// Leaves the first article on its second page before moving away from it.
		swipeUp(article(reader, 0).mPager);
		// Along the pages' foot, below the second article's sideways panorama.
		swipe(articles(reader), 0.8f, 0.9f, 0.2f, 0.9f);
		swipe(articles(reader), 0.8f, 0.9f, 0.2f, 0.9f);
		// Two swipes to the left reach article index 2, two away from the first; two to the right
		// come back.
		assertEquals(2, articles(reader).getCurrentItem());
		swipe(articles(reader), 0.2f, 0.9f, 0.8f, 0.9f);
		swipe(articles(reader), 0.2f, 0.9f, 0.8f, 0.9f);
		assertEquals(0, articles(reader).getCurrentItem());
		ArticleView first = article(reader, 0);
		// The first article comes back on the page it was left on, and that page's video plays
		// again.
		assertEquals(1, first.mPager.getCurrentItem());
		assertTrue(((VideoView) FeaturesTest.at(page(first, 1), "{{40, 300}, {1000, 600}}")).isPlaying());
	}

	@Test
	public void menuJumpsFromContentsBookmarksAndGoesBack() throws Exception {
		ReaderActivity reader = openSampleIssue();
		// The contents view is added over the reader as the container's second child, with one
		// column per article.
		shadowOf(reader).clickMenuItem(R.id.toc);
		RelativeLayout container = (RelativeLayout) reader.findViewById(R.id.magazinecontainer);
		TOCView toc = (TOCView) container.getChildAt(1);
		LinearLayout columns = (LinearLayout) toc.findViewById(R.id.horizontalScrollContent);
		assertEquals(3, columns.getChildCount());
		LinearLayout thirdColumn = (LinearLayout) columns.getChildAt(2).findViewById(R.id.verticalScrollContent);
		// Tapping the first entry of the third column jumps to article index 2 and closes the
		// contents.
		thirdColumn.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, articles(reader).getCurrentItem());
		assertNull(toc.getParent());

		// Bookmarking now records issue 101, article 2, page 0, where the jump landed.
		shadowOf(reader).clickMenuItem(R.id.bookmark);
		assertTrue(new BookmarksDbHelper(reader).isBookmarked(101, 2, 0));

		// Back returns to article 0, where the reader was before the jump.
		shadowOf(reader).clickMenuItem(R.id.back);
		ShadowLooper.idleMainLooper();
		assertEquals(0, articles(reader).getCurrentItem());
	}

	@Test
	public void bookmarkListOpensTheReaderAtThePageAndDeletes() throws Exception {
		StoreFrontActivity store = openStoreFront();
		GridView grid = openIssueList(store);
		download(store, grid, 0, 101);
		String thumbnail = server.url().replace("api/pubserver.php", "files/issues/101/t_a1p2.jpg");
		// A bookmark for article 1, page 2, whose thumbnail URL is served by the server.
		new BookmarksDbHelper(store).addBookmark(101, 1, 2, thumbnail);

		((ListView) store.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		ListView bookmarks = (ListView) ((ViewGroup) store.findViewById(R.id.content_frame)).getChildAt(1);
		View row = bookmarks.getAdapter().getView(0, null, bookmarks);
		ImageView thumb = (ImageView) row.findViewById(R.id.bookmarkThumb);
		// The row's thumbnail has been loaded from its URL.
		assertNotNull(thumb.getDrawable());

		// Tapping the thumbnail asks for the reader, and startReader builds it from that intent.
		thumb.performClick();
		ActivityController<ReaderActivity> controller = startReader(store);
		ReaderActivity reader = controller.get();
		ShadowLooper.idleMainLooper();
		// The reader opens at article 1, page 2, the bookmarked page.
		assertEquals(1, articles(reader).getCurrentItem());
		assertEquals(2, article(reader, 1).getCurrentPageIndex());
		// That page is the one that plays: its scrub panorama puts up its frame.
		waitFor("the page's frame", () -> page(article(reader, 1), 2) != null
				&& ((ViewGroup) page(article(reader, 1), 2).getChildAt(page(article(reader, 1), 2).getChildCount() - 1)).getChildCount() == 2);
		// Leaving a reader opened from a bookmark, with no issue opened before it.
		controller.pause().stop().destroy();

		// Deleting from the row leaves the list empty, since it held only this bookmark.
		row.findViewById(R.id.deleteBookmark).performClick();
		assertEquals(0, bookmarks.getAdapter().getCount());
	}
}
