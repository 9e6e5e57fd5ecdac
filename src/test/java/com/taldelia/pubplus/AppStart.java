package com.taldelia.pubplus;

import android.widget.GridView;
import android.widget.TextView;

import com.garnorex.autoweek.R;
import com.taldelia.pubplus.storefront.StoreFrontActivity;

import org.junit.Test;

/**
 * Starts the stand-in magazine server with the sample data and the app under Robolectric pointed
 * at it: the launcher activity, a tap on its button, then the store front, whose issues it prints.
 * Run by README's start command, not by the test run.
 */
public class AppStart extends RunningApp {

	@Test
	public void start() throws Exception {
		System.out.println("Magazine server at " + server.url());
		StoreFrontActivity store = openStoreFront();
		GridView grid = issueGrid(store);
		waitFor("the issue list", () -> grid.getAdapter() != null);
		System.out.println("Store front: " + store.getTitle());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView title = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.issueTitle);
			System.out.println("  issue: " + title.getText());
		}
	}
}
