/*
 * Robolectric tests of the store front's issue grid: it shows the server's three issues in order
 * with thumbnails and the right buttons, saves the magazine data, replaces a cached issue list
 * with the server's, and builds the list from the cached metadata.json when the server is stopped.
 * Any cache a test needs is written before the store front opens, so it is found at start-up.
 */
package com.taldelia.pubplus.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garnorex.autoweek.R;
import com.taldelia.pubplus.RunningApp;
import com.taldelia.pubplus.Utility;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class IssueListTest extends RunningApp {

	@Test
	public void storeFrontShowsTheServersIssuesAndSavesTheMagazineData() throws Exception {
		StoreFrontActivity store = openStoreFront();
		GridView grid = issueGrid(store);
		// The adapter is null until the list arrives, so it is checked before its count, and the
		// three thumbnails arrive later still, so all are awaited in one condition.
		waitFor("three issues with their thumbnails", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3
				&& ((ThumbnailView) tile(grid, 0).findViewById(R.id.thumb)).getDrawable() != null
				&& ((ThumbnailView) tile(grid, 1).findViewById(R.id.thumb)).getDrawable() != null
				&& ((ThumbnailView) tile(grid, 2).findViewById(R.id.thumb)).getDrawable() != null);

		String[] titles = {"Spring Issue", "Winter Issue", "Autumn Issue"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) tile(grid, i).findViewById(R.id.issueTitle)).getText().toString());
		}
		// The free issue can be downloaded; a paid one is for sale, so its tile has no button.
		View freeButton = tile(grid, 0).findViewById(R.id.btn);
		assertEquals(View.VISIBLE, freeButton.getVisibility());
		assertNotNull(freeButton.getBackground());
		assertEquals(View.INVISIBLE, tile(grid, 1).findViewById(R.id.btn).getVisibility());

		// magazinedata.json is written apart from the issue list, so the file is awaited before it
		// is read.
		File magazineData = new File(Utility.getMagazineCacheFolder(store) + "magazinedata.json");
		waitFor("magazinedata.json", magazineData::exists);
		JSONObject metadata = new JSONObject(Utility.getFileContents(magazineData.getPath()));
		assertEquals("feedback@magazine.example", metadata.getJSONObject("result").getString("feedback_email"));
	}

	@Test
	public void aCachedListIsRefreshedWithTheIssueAddedOnTheServer() throws Exception {
		String folder = Utility.getMagazineCacheFolder(RuntimeEnvironment.getApplication());
		// The cache folder is made by hand so the FileWriter can write into it before the store
		// front starts.
		new File(folder).mkdirs();
		try (FileWriter cached = new FileWriter(folder + "metadata.json")) {
			// The cached list holds only issue 101; the store front must replace it with the
			// server's three issues and write them back over metadata.json, which the check for
			// Autumn Issue proves.
			cached.write("{\"result\":{\"buckets\":[{\"editionid\":101,\"issue_display\":\"Spring Issue\",\"issue_type\":\"free\","
					+ "\"image\":\"" + server.url() + "/none/thumbnail.jpg\"}]}}");
		}

		GridView grid = issueGrid(openStoreFront());
		waitFor("the server's three issues", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		assertTrue(Utility.getFileContents(folder + "metadata.json").contains("Autumn Issue"));
	}

	@Test
	public void aListedEntryWithoutItsNameLeavesTheIssuesAfterItListed() throws Exception {
		// With the server stopped, the cached metadata.json is the only source for the grid.
		server.stop();
		String folder = Utility.getMagazineCacheFolder(RuntimeEnvironment.getApplication());
		new File(folder).mkdirs();
		try (FileWriter cached = new FileWriter(folder + "metadata.json")) {
			// The first cached entry, 102, has no issue_display; it is dropped and the entry after
			// it is still listed, so the grid ends with one tile.
			cached.write("{\"result\":{\"buckets\":[{\"editionid\":102,\"issue_type\":\"paid\",\"image\":\"none/thumbnail.jpg\"},"
					+ "{\"editionid\":101,\"issue_display\":\"Spring Issue\",\"issue_type\":\"free\",\"image\":\"none/thumbnail.jpg\"}]}}");
		}

		GridView grid = issueGrid(openStoreFront());
		waitFor("the issue after it", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		assertEquals("Spring Issue", ((TextView) tile(grid, 0).findViewById(R.id.issueTitle)).getText().toString());
	}
}
