package com.taldelia.pubplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnorex.autoweek.R;
import com.taldelia.pubplus.storefront.MagazineListActivity;
import com.taldelia.pubplus.storefront.StoreFrontActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric the way a user does: the launcher activity, a tap on its
 * button, then the store front. Run by README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		MagazineListActivity list = Robolectric.buildActivity(MagazineListActivity.class).setup().get();
		list.findViewById(R.id.futari).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		StoreFrontActivity store = Robolectric.buildActivity(StoreFrontActivity.class, next).setup().get();

		System.out.println("Store front: " + store.getTitle());
		ListAdapter rows = ((ListView) store.findViewById(R.id.left_drawer)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("  drawer: " + ((TextView) rows.getView(i, null, null).findViewById(R.id.drawerTitle)).getText());
		}
	}
}
