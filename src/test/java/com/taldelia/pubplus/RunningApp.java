package com.taldelia.pubplus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.garnorex.autoweek.R;
import com.taldelia.pubplus.storefront.InAppPurchaseHandler;
import com.taldelia.pubplus.storefront.MagazineListActivity;
import com.taldelia.pubplus.storefront.MagazineMetadata;
import com.taldelia.pubplus.storefront.StoreFrontActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
