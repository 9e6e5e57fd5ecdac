package com.taldelia.pubplus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.garnorex.autoweek.R;
import com.taldelia.pubplus.reader.ReaderActivity;
import com.taldelia.pubplus.storefront.InAppPurchaseHandler;
import com.taldelia.pubplus.storefront.IssueState;
import com.taldelia.pubplus.storefront.MagazineListActivity;
import com.taldelia.pubplus.storefront.MagazineMetadata;
import com.taldelia.pubplus.storefront.StoreFrontActivity;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.onepf.oms.OpenIabHelper;

import pubserver.PubServer;

/**
 * Runs the app as its users do: the stand-in magazine server with the sample data, the launcher
 * activity, and the store front that its button opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
	protected PubServer server;

	@Before
	public void startServer() throws Exception {
		// The app's singletons outlive a test in Robolectric's class loader; each test starts anew.
		for (Class<?> singleton : new Class<?>[] {MagazineMetadata.class, AnalyticsEngine.class, InAppPurchaseHandler.class}) {
			java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Made again at once for this test's app, so that work left over from an earlier test
		// finds them and not a context of its own.
		MagazineMetadata.getInstance(RuntimeEnvironment.getApplication());
		AnalyticsEngine.getInstance(RuntimeEnvironment.getApplication());
		for (String store : new String[] {"purchases", "skuDetails"}) {
			java.lang.reflect.Field products = OpenIabHelper.class.getDeclaredField(store);
			products.setAccessible(true);
			((java.util.Map<?, ?>) products.get(null)).clear();
		}
		server = new PubServer(0, new File("stubs/pubserver/data"));
		AppConfiguration.kPubPlusUrl = server.url();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the launcher, taps its button and starts the store front that it asks for. */
	protected static StoreFrontActivity openStoreFront() {
		MagazineListActivity list = Robolectric.buildActivity(MagazineListActivity.class).setup().get();
		list.findViewById(R.id.futari).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(StoreFrontActivity.class, next).setup().get();
	}

	protected static GridView issueGrid(StoreFrontActivity store) {
		return (GridView) ((ViewGroup) store.findViewById(R.id.content_frame)).getChildAt(0);
	}

	/** The store front with the server's three issues listed. */
	protected static GridView openIssueList(StoreFrontActivity store) throws InterruptedException {
		GridView grid = issueGrid(store);
		waitFor("the issue list", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		return grid;
	}

	protected static View tile(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	/** The state that the issue's tile last showed, as it records it. */
	protected static IssueState issueState(Context context, int editionId) {
		return IssueState.fromInt(context.getSharedPreferences("downloadProgress_" + editionId, 0).getInt("state", -1));
	}

	/** Taps the tile's button of a downloadable issue and waits until it is downloaded. */
	protected static void download(StoreFrontActivity store, GridView grid, int position, int editionId) throws InterruptedException {
		tile(grid, position).findViewById(R.id.btn).performClick();
		waitFor("the download", () -> issueState(store, editionId) == IssueState.ARCHIVE);
	}

	/** Starts the reader that the activity asked for. */
	protected static ActivityController<ReaderActivity> startReader(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
	}

	/** Downloads the free sample issue and taps its thumbnail, which opens the reader. */
	protected static ReaderActivity openSampleIssue() throws InterruptedException {
		StoreFrontActivity store = openStoreFront();
		GridView grid = openIssueList(store);
		download(store, grid, 0, 101);
		tile(grid, 0).findViewById(R.id.thumb).performClick();
		return startReader(store).get();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	/** Waits until every image that BitmapLoadPool is loading has been drawn. */
	protected static void waitForImages() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) BitmapLoadPool.executor;
		waitFor("the images", () -> pool.getCompletedTaskCount() == pool.getTaskCount());
		ShadowLooper.idleMainLooper();
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Also runs the frames that lay out views and the scrollers' animations.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
}
