/*
 * Robolectric tests of the store front's drawer actions, sign-in, purchases and analytics. Drawer
 * rows are tapped by position (2 Live, 3 Feedback, 4 Sign in or Sign out), and the main looper is
 * idled after each tap so posted work runs. Purchases go through OpenIabHelper, whose answers the
 * tests set with setSkuDetails and setPurchase; a purchase flow for a sku with no purchase set
 * finishes as cancelled. Subscribers are added to the test server before the store front opens,
 * and issue states and prices are read from the Issue held by each grid tile.
 */
package com.taldelia.pubplus.storefront;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnorex.autoweek.R;
import com.taldelia.pubplus.RunningApp;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.reader.ReaderActivity;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class StoreJobsTest extends RunningApp {
	/**
	 * Store product ids for the two paid issues and the monthly subscription; each issue's sku
	 * ends in its edition id.
	 */
	static final String ISSUE_102 = "com.garnorex.autoweek.issue102";
	static final String ISSUE_103 = "com.garnorex.autoweek.issue103";
	static final String MONTHLY = "com.garnorex.autoweek.monthly";

	private static void tapDrawerRow(StoreFrontActivity store, int position) {
		((ListView) store.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	private static String lastDrawerRow(StoreFrontActivity store) {
		ListView drawer = (ListView) store.findViewById(R.id.left_drawer);
		// Row 4 is the sign-in row, whose title switches between Sign in and Sign out; it is
		// rebuilt from the adapter on each call so it shows the current state.
		View row = drawer.getAdapter().getView(4, null, drawer);
		return ((TextView) row.findViewById(R.id.drawerTitle)).getText().toString();
	}

	private static StoreFrontActivity storeWithMagazineData() throws InterruptedException {
		StoreFrontActivity store = openStoreFront();
		openIssueList(store);
		// Feedback needs the magazine's address, so rows that use the magazine data are tapped
		// only once magazinedata.json exists.
		waitFor("magazinedata.json", () -> new File(Utility.getMagazineCacheFolder(store) + "magazinedata.json").exists());
		return store;
	}

	private static Issue issue(StoreFrontActivity store, int position) {
		// Each tile is an IssueView, and its issue field is what the state and price checks read.
		return ((IssueView) tile(issueGrid(store), position)).issue;
	}

	@Test
	public void liveShowsTheLiveFeedPage() throws Exception {
		StoreFrontActivity store = storeWithMagazineData();
		tapDrawerRow(store, 2);
		// The Live row adds the content frame's second child; its URL comes from the server URL
		// with the API path swapped for files/live.html.
		WebView live = (WebView) ((ViewGroup) store.findViewById(R.id.content_frame)).getChildAt(1);
		assertEquals(server.url().replace("api/pubserver.php", "files/live.html"), shadowOf(live).getLastLoadedUrl());
		assertEquals("Live", store.getTitle().toString());
	}

	@Test
	public void feedbackOpensAnEmailChooserToTheMagazinesAddress() throws Exception {
		StoreFrontActivity store = storeWithMagazineData();
		tapDrawerRow(store, 3);
		// The started activity is a chooser, so the mail intent sits inside it under EXTRA_INTENT.
		Intent mail = shadowOf(store).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"feedback@magazine.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	private static void signIn(StoreFrontActivity store, String user, String password) {
		tapDrawerRow(store, 4);
		// The dialog is found by its fragment tag; the server's answer arrives later, so callers
		// wait for its effect.
		DialogFragment dialog = (DialogFragment) store.getFragmentManager().findFragmentByTag("signInDialog");
		((TextView) dialog.getDialog().findViewById(R.id.signin_username)).setText(user);
		((TextView) dialog.getDialog().findViewById(R.id.signin_password)).setText(password);
		dialog.getDialog().findViewById(R.id.signInBtn).performClick();
	}

	@Test
	public void signInIsRefusedUnlessTheServerKnowsTheSubscriber() throws Exception {
		StoreFrontActivity store = openStoreFront();
		openIssueList(store);
		// Both an unknown name and an empty one must get the failure alert; the record of alerts
		// is reset before each try so the wait sees only the new one.
		for (String user : new String[] {"stranger", ""}) {
			ShadowAlertDialog.reset();
			signIn(store, user, "secret");
			waitFor("the failure alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "SignIn Failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		}
		assertEquals("Sign in", lastDrawerRow(store));
		assertEquals(IssueState.BUY, issue(store, 1).getState());
	}

	@Test
	public void aRotatedStoreFrontShowsOneIssueListAndItsOpenSignInDialogStillSignsIn() throws Exception {
		server.addSubscriber("reviewer", "secret", "reviewer", null, null);
		MagazineListActivity list = Robolectric.buildActivity(MagazineListActivity.class).setup().get();
		list.findViewById(R.id.futari).performClick();
		ActivityController<StoreFrontActivity> controller = Robolectric.buildActivity(StoreFrontActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		openIssueList(controller.get());
		tapDrawerRow(controller.get(), 4);

		// Recreating rebuilds the activity as on a configuration change; the new store front must
		// hold one issue list, and the restored dialog must still sign in when submitted.
		controller.recreate();
		StoreFrontActivity store = controller.get();
		openIssueList(store);
		assertEquals(1, ((ViewGroup) store.findViewById(R.id.content_frame)).getChildCount());
		DialogFragment dialog = (DialogFragment) store.getFragmentManager().findFragmentByTag("signInDialog");
		((TextView) dialog.getDialog().findViewById(R.id.signin_username)).setText("reviewer");
		((TextView) dialog.getDialog().findViewById(R.id.signin_password)).setText("secret");
		dialog.getDialog().findViewById(R.id.signInBtn).performClick();
		waitFor("the reviewable issues", () -> issue(store, 1).getState() == IssueState.REVIEW);
	}

	@Test
	public void reviewerReviewsEveryPaidIssueUntilSignOut() throws Exception {
		server.addSubscriber("reviewer", "secret", "reviewer", null, null);
		StoreFrontActivity store = openStoreFront();
		GridView grid = openIssueList(store);
		signIn(store, "reviewer", "secret");
		// A reviewer account opens both paid issues for review, and the paid tile's button, hidden
		// before, becomes visible.
		waitFor("the reviewable issues", () -> issue(store, 1).getState() == IssueState.REVIEW && issue(store, 2).getState() == IssueState.REVIEW);
		assertEquals(View.VISIBLE, tile(grid, 1).findViewById(R.id.btn).getVisibility());
		assertEquals("Sign out", lastDrawerRow(store));

		// Tapping row 4 while signed in signs out and puts both issues back to BUY at once, with
		// no wait.
		tapDrawerRow(store, 4);
		assertEquals(IssueState.BUY, issue(store, 1).getState());
		assertEquals(IssueState.BUY, issue(store, 2).getState());
		assertEquals("Sign in", lastDrawerRow(store));
	}

	@Test
	public void subscriberReviewsTheIssuesLaunchedInsideTheSubscription() throws Exception {
		// The subscription's period covers the launch of the issue at position 1 only, so that one
		// becomes reviewable and position 2 stays for sale.
		server.addSubscriber("reader", "secret", "standard", "2026-10-01", "2026-12-31");
		StoreFrontActivity store = openStoreFront();
		openIssueList(store);
		signIn(store, "reader", "secret");
		waitFor("the issue in the subscription", () -> issue(store, 1).getState() == IssueState.REVIEW);
		assertEquals(IssueState.BUY, issue(store, 2).getState());
		assertEquals("Sign out", lastDrawerRow(store));
	}

	private static Button buyButton(StoreFrontActivity store, int position) {
		tile(issueGrid(store), position).findViewById(R.id.thumb).performClick();
		ViewGroup frame = (ViewGroup) store.findViewById(R.id.content_frame);
		// The detail view opened by the thumbnail is the content frame's newest child, and its
		// buy-or-download button is returned.
		return (Button) frame.getChildAt(frame.getChildCount() - 1).findViewById(R.id.detailviewbuydownloadbtn);
	}

	@Test
	public void storePricesOwnedIssuesAndABoughtIssue() throws Exception {
		OpenIabHelper.setSkuDetails(new SkuDetails(ISSUE_102, "$4.99", "Winter Issue", null));
		OpenIabHelper.setSkuDetails(new SkuDetails(ISSUE_103, "$2.99", "Autumn Issue", null));
		// Issue 103 is marked bought before the store opens, so the inventory answer makes it
		// READY_TO_DOWNLOAD, while 102 only gets a price.
		OpenIabHelper.setPurchase(new Purchase(ISSUE_103));
		StoreFrontActivity store = openStoreFront();
		openIssueList(store);
		// The inventory answer is posted to the looper, so the price is awaited, not read at once.
		waitFor("the store's answer", () -> "$4.99".equals(issue(store, 1).getPrice()));
		assertEquals(IssueState.READY_TO_DOWNLOAD, issue(store, 2).getState());

		// No purchase is set for 102 yet, so the flow answers cancelled and the issue stays BUY;
		// once the purchase is set, the same button unlocks it.
		buyButton(store, 1).performClick();
		assertEquals(IssueState.BUY, issue(store, 1).getState());
		OpenIabHelper.setPurchase(new Purchase(ISSUE_102));
		buyButton(store, 1).performClick();
		assertEquals(IssueState.READY_TO_DOWNLOAD, issue(store, 1).getState());
	}

	@Test
	public void subscribeListsTheStoresSubscriptionsAndBuysOne() throws Exception {
		OpenIabHelper.setSkuDetails(new SkuDetails(MONTHLY, "$1.99", "Monthly", null));
		StoreFrontActivity store = storeWithMagazineData();
		// A detail view asks the store for the subscriptions; the next one lists them.
		buyButton(store, 2).getRootView().findViewById(R.id.detailviewclosebtn).performClick();
		waitFor("the subscription's store details", () -> "Monthly".equals(MagazineMetadata.getInstance(store).findProductWithId(MONTHLY).getTitle()));
		OpenIabHelper.setPurchase(new Purchase(MONTHLY));

		// A fresh detail view shows the subscribe button now that the subscription is known;
		// clicking it lists one button per store subscription, labelled with title and price.
		View details = buyButton(store, 2).getRootView().findViewById(R.id.detailviewsubscribebtn);
		assertEquals(View.VISIBLE, details.getVisibility());
		details.performClick();
		LinearLayout subscriptions = (LinearLayout) details.getRootView().findViewById(R.id.subscriptionList);
		assertEquals(1, subscriptions.getChildCount());
		Button monthly = (Button) subscriptions.getChildAt(0);
		assertEquals("Monthly $1.99", monthly.getText().toString());
		monthly.performClick();
		// The latest issue is unlocked; the older one stays for sale.
		assertEquals(IssueState.READY_TO_DOWNLOAD, issue(store, 1).getState());
		assertEquals(IssueState.BUY, issue(store, 2).getState());
	}

	@Test
	public void eventsCarryTheDeviceFieldsAndAnIssuesTimeLeavesOutThePause() throws Exception {
		StoreFrontActivity store = openStoreFront();
		GridView grid = openIssueList(store);
		download(store, grid, 0, 101);
		// Clock readings around the pause and resume set the upper bound on the time the exit
		// event may report.
		long opened = System.currentTimeMillis();
		tile(grid, 0).findViewById(R.id.thumb).performClick();
		ActivityController<ReaderActivity> reader = startReader(store);
		Thread.sleep(2500);
		reader.pause();
		long paused = System.currentTimeMillis();
		Thread.sleep(2000);
		long resumed = System.currentTimeMillis();
		reader.resume();
		Thread.sleep(2500);
		reader.pause();
		long left = System.currentTimeMillis();
		reader.stop().destroy();
		// A second, short read of the issue counts none of the first one's time.
		tile(grid, 0).findViewById(R.id.thumb).performClick();
		// Exactly one Exit Issue event must be logged over both reads.
		startReader(store).pause().stop().destroy();

		// LocalyticsSession logs each event as tagEvent, the event name and the attribute map, so
		// the attributes appear as key=value pairs that the regex and the contains checks can
		// read.
		List<String> exits = ShadowLog.getLogsForTag("LocalyticsSession").stream().map(log -> log.msg)
				.filter(msg -> msg.startsWith("tagEvent Exit Issue")).collect(Collectors.toList());
		assertEquals(1, exits.size());
		String exit = exits.get(0);
		Matcher timeSpent = Pattern.compile("Time Spent=(\\d+)").matcher(exit);
		assertTrue(exit, timeSpent.find());
		// At least the 5 s read, and no more than the two sessions: the pause is left out.
		int seconds = Integer.parseInt(timeSpent.group(1));
		// Example: 2.5 s before the pause plus 2.5 s after the resume give at least 5, and the
		// bound is the two measured spans in whole seconds, about 5, so counting the 2 s pause,
		// giving 7, would fail.
		assertTrue(exit, seconds >= 5 && seconds <= ((paused - opened) + (left - resumed)) / 1000);
		// OS Version is checked for its key only, since its value depends on the runtime.
		for (String field : new String[] {"Pub ID=129", "Mag ID=1", "Screen Width=1080", "Screen Height=1920", "OS Version=", "Issue ID=101"}) {
			assertTrue(exit, exit.contains(field));
		}
	}
}
