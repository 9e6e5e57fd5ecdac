/*
 * Billing stand-in for OpenIAB's OpenIabHelper, which no registry here serves. It reaches no
 * store and answers unpaid: a purchase flow fails unless a test's own call has set a purchase
 * for that sku with setPurchase, and an inventory query knows only the products whose store
 * details a test's own call has set with setSkuDetails. As in OpenIAB, a query's answer is posted
 * to the calling thread's looper.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenIabHelper {

	public static class Options {
		public Map<String, String> storeKeys;
	}

	private static final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private static final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	/** For tests only: the store reports this purchase as made. */
	public static void setPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/** For tests only: the store knows this product. */
	public static void setSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	public OpenIabHelper(Context context, Options options) {
	}

	public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener) {
		Purchase purchase = purchases.get(sku);
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final IabHelper.QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for (String sku : moreSkus) {
			if (querySkuDetails && skuDetails.containsKey(sku)) {
				inventory.mSkuMap.put(sku, skuDetails.get(sku));
			}
			if (purchases.containsKey(sku)) {
				inventory.mPurchaseMap.put(sku, purchases.get(sku));
			}
		}
		new Handler().post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/** No store activity is ever started, so no result belongs to the helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
