/*
 * Exercises each feature type on the sample issue's pages in a running reader. Each test opens
 * issue 101 through the store front, moves to a page with show, and finds a feature's view by its
 * rectangle in the issue data with at. It then taps, scrolls or plays the feature and checks the
 * resulting views, intents, players and analytics log lines. Images are compared with the
 * downloaded files by one pixel, and private feature state is read by reflection.
 */
package com.taldelia.pubplus.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.taldelia.pubplus.RunningApp;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.WebViewActivity;
import com.taldelia.pubplus.reader.features.AudioFeature;
import com.taldelia.pubplus.reader.features.FullscreenVideoActivity;
import com.taldelia.pubplus.reader.features.ObservableHorizontalScrollView;
import com.taldelia.pubplus.reader.features.ObservableScrollView;
import com.taldelia.pubplus.reader.features.WebOverScreenFeature;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each feature type of the sample issue, on its page of the reader. */
public class FeaturesTest extends RunningApp {
	private ReaderActivity reader;

	@Before
	public void openReader() throws Exception {
		reader = openSampleIssue();
	}

	/** Moves the reader to a page and waits until the page has loaded. */
	private PageView show(int articleIndex, int pageIndex) throws InterruptedException {
		// jumpTo only starts the move. The page counts as loaded once the article's pager holds a
		// view for it and that view has its image as background, which can come later; hence the
		// wait.
		reader.jumpTo(articleIndex, pageIndex);
		waitFor("the page", () -> ReaderTest.page(ReaderTest.article(reader, articleIndex), pageIndex) != null
				&& ReaderTest.page(ReaderTest.article(reader, articleIndex), pageIndex).getBackground() != null);
		return ReaderTest.page(ReaderTest.article(reader, articleIndex), pageIndex);
	}

	/** The child that a feature placed at the data's rectangle, the last one if several. */
	static View at(ViewGroup parent, String rect) {
		// Features place children with RelativeLayout margins equal to the rectangle's origin and
		// a width equal to its size, so these three values pick the child. Height is not compared.
		Bounds bounds = Bounds.parseRect(rect);
		View found = null;
		for (int i = 0; i < parent.getChildCount(); i++) {
			ViewGroup.LayoutParams params = parent.getChildAt(i).getLayoutParams();
			if (params instanceof RelativeLayout.LayoutParams && ((RelativeLayout.LayoutParams) params).leftMargin == bounds.left
					&& ((RelativeLayout.LayoutParams) params).topMargin == bounds.top && params.width == bounds.width) {
				// There is no break, so the last match wins, for example a view added later over
				// an earlier one at the same rectangle.
				found = parent.getChildAt(i);
			}
		}
		return found;
	}

	private String file(String name) {
		// Swaps the API script in the server URL for the file's path in issue 101's folder.
		return server.url().replace("api/pubserver.php", "files/issues/101/" + name);
	}

	private String localFile(String name) {
		// The local path that the downloader uses for that URL under edition 101.
		return Utility.getLocalPathForUrl(reader, 101, file(name));
	}

	/** Whether the view shows the downloaded image, by a pixel of each. */
	private boolean shows(View view, String name) {
		// Compares pixel (2, 2) of the background bitmap with the same pixel of the file decoded
		// from disk. Images that agree at that pixel count as the same.
		return view.getBackground() != null
				&& ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(2, 2) == BitmapFactory.decodeFile(localFile(name)).getPixel(2, 2);
	}

	private static long tagged(String event) {
		// Counts the log lines under that tag that begin by tagging the given event.
		return ShadowLog.getLogsForTag("LocalyticsSession").stream().filter(log -> log.msg.startsWith("tagEvent " + event)).count();
	}

	@Test
	public void jumpMovesToTheArticleAndPage() throws Exception {
		// The tap moves the outer pager to article index 1 at once. The inner move to page index 1
		// arrives later, so it is waited for.
		at(show(0, 0), "{{40, 1500}, {300, 200}}").performClick();
		assertEquals(1, ReaderTest.articles(reader).getCurrentItem());
		waitFor("page 2 of article 2", () -> ReaderTest.article(reader, 1).getCurrentPageIndex() == 1);
	}

	@Test
	public void drawOpensItsImageWithItsSubfeaturesAndClosesTheOther() throws Exception {
		PageView page = show(0, 0);
		// The first trigger opens an 880x900 image at 100,200. Its subfeatures are placed inside
		// that image and relative to it, and one of them starts WebViewActivity.
		at(page, "{{400, 1500}, {300, 200}}").performClick();
		View first = at(page, "{{100, 200}, {880, 900}}");
		waitFor("the drawn image", () -> first.getBackground() != null);
		at((ViewGroup) first, "{{20, 20}, {200, 100}}").performClick();
		assertEquals(WebViewActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

		// The second trigger opens its own image and detaches the first. The first trigger then
		// detaches the second, and a tap on the reopened image closes it.
		at(page, "{{760, 1500}, {280, 200}}").performClick();
		assertNull(first.getParent());
		View second = at(page, "{{100, 1150}, {880, 300}}");
		at(page, "{{400, 1500}, {300, 200}}").performClick();
		assertNull(second.getParent());
		// Looked up afresh, since the earlier view was detached from the page.
		View again = at(page, "{{100, 200}, {880, 900}}");
		again.performClick();
		assertNull(again.getParent());
	}

	@Test
	public void videoPlaysInlineLoopsPausesAndGoesFullScreen() throws Exception {
		PageView page = show(0, 1);
		// Playing the page starts the inline video from the downloaded file.
		VideoView video = (VideoView) at(page, "{{40, 300}, {1000, 600}}");
		assertEquals(localFile("video.mp4"), shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		// A new player handed to the video's prepared listener shows that the feature turns
		// looping on.
		MediaPlayer player = new MediaPlayer();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		assertTrue(player.isLooping());
		// Each tap toggles playback: the first pauses, the second resumes.
		video.performClick();
		assertFalse(video.isPlaying());
		video.performClick();
		assertTrue(video.isPlaying());

		// The full-screen trigger starts FullscreenVideoActivity with the same local path; built
		// from that intent, it plays the file.
		at(page, "{{400, 40}, {300, 200}}").performClick();
		Intent fullScreen = shadowOf(reader).getNextStartedActivity();
		FullscreenVideoActivity fullScreenPlayer = Robolectric.buildActivity(FullscreenVideoActivity.class, fullScreen).setup().get();
		VideoView fullScreenVideo = (VideoView) ((ViewGroup) fullScreenPlayer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(localFile("video.mp4"), shadowOf(fullScreenVideo).getVideoPath());
		assertTrue(fullScreenVideo.isPlaying());
	}

	@Test
	public void audioPlaysStopsForAVideoAndIsReleasedWhenThePageIsLeft() throws Exception {
		// Robolectric's media player needs media info for a data source before it can prepare it.
		// Here the file lasts 5000 ms and is prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(localFile("audio.mp3")), new ShadowMediaPlayer.MediaInfo(5000, 0));
		PageView page = show(0, 1);
		// The last audio feature of the page owns the topmost trigger.
		AudioFeature audio = null;
		for (IFeature feature : page.featureContainer.mFeatures) {
			if (feature instanceof AudioFeature) {
				audio = (AudioFeature) feature;
			}
		}
		View trigger = at(page, "{{760, 40}, {280, 200}}");

		trigger.performClick();
		// Tapping the trigger creates the player and starts it.
		assertTrue(((MediaPlayer) field(audio, "mediaPlayer")).isPlaying());
		// A video trigger stops the audio and releases its player, leaving the field null.
		at(page, "{{40, 40}, {300, 200}}").performClick();
		assertNull(field(audio, "mediaPlayer"));

		trigger.performClick();
		assertNotNull(field(audio, "mediaPlayer"));
		// Leaving the page releases the player as well.
		show(0, 0);
		assertNull(field(audio, "mediaPlayer"));
	}

	/**
	 * Reads a private field by reflection. Only fields declared on the object's own class are
	 * found, not inherited ones.
	 */
	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void scrollFlipsBothWaysAndWraps() throws Exception {
		// The scroll feature is a container. Its first child is the flipper holding the slides,
		// and its left and right 200-pixel strips are tap areas.
		ViewGroup scroller = (ViewGroup) at(show(0, 2), "{{40, 100}, {1000, 600}}");
		ViewFlipper flipper = (ViewFlipper) scroller.getChildAt(0);
		View backwards = at(scroller, "{{0, 0}, {200, 600}}");
		View forwards = at(scroller, "{{800, 0}, {200, 600}}");
		// Only the slides near the shown one hold images, so at first slides 1 and 2 have them.
		waitFor("slides 1 and 2", () -> flipper.getChildAt(0).getBackground() != null && flipper.getChildAt(1).getBackground() != null);
		// The pending image loads finish first, so no late load can set slide 1's background after
		// the flip checked below.
		waitForImages();

		// Going back from index 0 wraps to the last slide, index 3. Slides 3 and 4 then get
		// images, and slide 1 loses its own.
		backwards.performClick();
		assertEquals(3, flipper.getDisplayedChild());
		waitFor("slides 3 and 4", () -> flipper.getChildAt(2).getBackground() != null && flipper.getChildAt(3).getBackground() != null);
		assertNull(flipper.getChildAt(0).getBackground());
		// Two steps forward from index 3 wrap through 0 to 1.
		forwards.performClick();
		forwards.performClick();
		assertEquals(1, flipper.getDisplayedChild());
		// The shown slide must end up laid out at the scroller's left edge with its full
		// 1000-pixel width.
		waitFor("the slide shown in the scroller", () -> flipper.getCurrentView().getLeft() == 0 && flipper.getCurrentView().getWidth() == 1000);
	}

	@Test
	public void slideshowOpensOverThePageAndItsCloseButtonRemovesIt() throws Exception {
		PageView page = show(0, 2);
		// The slideshow is appended after the page's children, so its index equals the count taken
		// before the tap.
		int children = page.getChildCount();
		at(page, "{{40, 1200}, {400, 200}}").performClick();
		ViewGroup slideshow = (ViewGroup) page.getChildAt(children);
		// The slideshow's first child is a pager of its three slides, and its second child is the
		// close button.
		ViewPager slides = (ViewPager) slideshow.getChildAt(0);
		assertEquals(3, slides.getAdapter().getCount());
		waitFor("the first slide", () -> slides.getChildCount() > 0 && slides.getChildAt(0).getBackground() != null);

		slideshow.getChildAt(1).performClick();
		assertNull(slideshow.getParent());
	}

	@Test
	public void hyperlinksOpenTheWebPageOrAnEmailToTheAddress() throws Exception {
		PageView page = show(0, 0);
		// The link feature starts WebViewActivity; built from that intent, the activity loads the
		// link's URL.
		at(page, "{{40, 40}, {400, 150}}").performClick();
		Intent web = shadowOf(reader).getNextStartedActivity();
		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(file("link.html"), shadowOf(webView).getLastLoadedUrl());

		at(page, "{{640, 40}, {400, 150}}").performClick();
		// The mail link starts an intent that wraps the mail intent under EXTRA_INTENT, and the
		// wrapped intent carries the address.
		Intent mail = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"editor@magazine.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void panoramasScrollAsTheirSizesSayWithTheirSubfeatures() throws Exception {
		// The second article's first page holds a vertical and a horizontal panorama, both
		// 1000x600.
		PageView page = show(1, 0);
		ObservableScrollView tall = (ObservableScrollView) at(page, "{{40, 40}, {1000, 600}}");
		ObservableHorizontalScrollView wide = (ObservableHorizontalScrollView) at(page, "{{40, 800}, {1000, 600}}");
		waitFor("the panorama images", () -> tall.getChildAt(0).getBackground() != null && wide.getChildAt(0).getBackground() != null);

		// The offsets hold only if the content reaches that far past the view: at least 600 + 700
		// = 1300 tall and 1000 + 1500 = 2500 wide.
		tall.scrollTo(0, 700);
		wide.scrollTo(1500, 0);
		assertEquals(700, tall.getScrollY());
		assertEquals(1500, wide.getScrollX());
		// A subfeature at y 1800 inside the tall image is reached only by scrolling. Tapping it
		// moves the reader to article index 0.
		at((ViewGroup) tall.getChildAt(0), "{{20, 1800}, {300, 150}}").performClick();
		assertEquals(0, ReaderTest.articles(reader).getCurrentItem());
	}

	@Test
	public void webOverScreenLoadsWhileThePagePlays() throws Exception {
		PageView page = show(1, 1);
		WebView web = (WebView) at(page, "{{40, 40}, {1000, 600}}");
		// The page's features are placed once, however often the page is asked to load.
		assertEquals(1, page.featureContainer.mFeatures.stream().filter(feature -> feature instanceof WebOverScreenFeature).count());
		assertEquals(file("web.html"), shadowOf(web).getLastLoadedUrl());
		// Moving to another page of the article removes the web view from this page.
		show(1, 0);
		assertNull(web.getParent());
		// Another article drops this page's images and features; coming back makes them once.
		show(0, 0);
		show(1, 1);
		assertEquals(1, page.featureContainer.mFeatures.stream().filter(feature -> feature instanceof WebOverScreenFeature).count());
	}

	@Test
	public void scrollingTheTopmostLayerMovesTheOthersAndLeavingThePageDropsTheTilesBelowTheScreen() throws Exception {
		PageView page = show(1, 1);
		// The topmost layer is found by its rectangle; the layer just below it is the page child
		// placed right before it.
		ScrollView top = (ScrollView) at(page, "{{40, 800}, {1000, 800}}");
		ScrollView lower = (ScrollView) page.getChildAt(page.indexOfChild(top) - 1);
		ViewGroup tiles = (ViewGroup) top.getChildAt(0);
		waitFor("the layers' tiles", () -> tiles.getChildAt(0).getBackground() != null && tiles.getChildAt(3).getBackground() != null);
		// The fourth tile is sized to the layer's 1000-pixel width.
		assertEquals(1000, tiles.getChildAt(3).getLayoutParams().width);

		// The lower layer follows at half the offset, so 400 becomes 200.
		top.scrollTo(0, 400);
		// Robolectric draws nothing, so the smooth scroll is stepped here as a drawing pass would.
		waitFor("the lower layer at half the offset", () -> {
			lower.computeScroll();
			return lower.getScrollY() == 200;
		});

		// Three tiles of 800 fill the 1920 pixels of the screen; the fourth is dropped.
		show(1, 0);
		assertNotNull(tiles.getChildAt(2).getBackground());
		assertNull(tiles.getChildAt(3).getBackground());
	}

	@Test
	public void featuresWithoutTheirKeysDoNotStopThePage() throws Exception {
		PageView page = show(0, 2);
		// One feature is a scroll with only its type and location. The other is a layered panorama
		// whose subfeature has only images and a location. Loading, playing and pausing them must
		// not throw.
		page.featureContainer.loadFeatures(new JSONArray("[{\"type\": \"scroll\", \"location\": \"{{40, 100}, {1000, 600}}\"},"
				+ " {\"type\": \"RelativepanoNew\", \"subfeatures\": [{\"images\": [\"layer1.jpg\"], \"location\": \"{{40, 800}, {1000, 800}}\"}]}]"));
		page.playFeatures();
		page.pauseFeatures();
		// The scroll found at that rectangle still holds its 4 slides, so the page's own features
		// go on working.
		assertEquals(4, ((ViewFlipper) ((ViewGroup) at(page, "{{40, 100}, {1000, 600}}")).getChildAt(0)).getChildCount());
	}

	@Test
	public void scrubbingPicksTheFrameByTheOffsetAndTagsEachSectionOnce() throws Exception {
		PageView page = show(1, 2);
		// The scrub panorama is the page's last child: a horizontal scroller first, then the frame
		// view over it.
		ViewGroup root = (ViewGroup) page.getChildAt(page.getChildCount() - 1);
		ObservableHorizontalScrollView scroller = (ObservableHorizontalScrollView) root.getChildAt(0);
		View frame = root.getChildAt(1);
		waitFor("the first frame", () -> shows(frame, "frame1.jpg"));

		// Two scroll changes both fall where the third frame shows, and its section is tagged only
		// once for the two of them.
		scroller.scrollTo(500, 0);
		scroller.scrollTo(600, 0);
		waitFor("the third frame", () -> shows(frame, "frame3.jpg"));
		assertEquals(1, tagged("Beauty Of The Week"));
		// The 600-pixel view scrolls the 2000 pixels of content to 1400, past the last frame's 1000.
		scroller.scrollTo(1400, 0);
		waitFor("the last frame", () -> shows(frame, "frame4.jpg"));
		// Reaching the last frame's section adds one more tag of the same event, 2 in all.
		assertEquals(2, tagged("Beauty Of The Week"));
	}
}
