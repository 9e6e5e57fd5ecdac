/*
 * Checks the launch path: tapping the futari button on the magazine list starts
 * StoreFrontActivity, and a store front built from that very intent shows five drawer rows with
 * the expected titles in order.
 */
package com.taldelia.pubplus.storefront;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnorex.autoweek.R;
import com.taldelia.pubplus.RunningApp;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends RunningApp {

	@Test
	public void buttonOpensStoreFrontWithFiveDrawerRows() {
		MagazineListActivity list = Robolectric.buildActivity(MagazineListActivity.class).setup().get();
		list.findViewById(R.id.futari).performClick();

		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(StoreFrontActivity.class.getName(), next.getComponent().getClassName());
		// The store front is built from the started intent itself, so whatever the list put on it
		// reaches the activity as in a real launch.
		StoreFrontActivity store = Robolectric.buildActivity(StoreFrontActivity.class, next).setup().get();

		ListAdapter rows = ((ListView) store.findViewById(R.id.left_drawer)).getAdapter();
		String[] titles = {"Home", "Bookmarks", "Live", "Feedback", "Sign in"};
		assertEquals(titles.length, rows.getCount());
		for (int i = 0; i < titles.length; i++) {
			// Each row is built straight from the adapter with no recycled view or parent, so its
			// title is read from a fresh row.
			View row = rows.getView(i, null, null);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.drawerTitle)).getText().toString());
		}
	}
}
