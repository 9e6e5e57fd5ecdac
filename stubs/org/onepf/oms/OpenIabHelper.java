/*
 * Billing stand-in for OpenIAB's OpenIabHelper, which no registry here serves. It reaches no
 * store and answers unpaid: a purchase flow fails unless a test's own call has set a purchase
 * for that sku with setPurchase.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

import java.util.HashMap;
import java.util.Map;

public class OpenIabHelper {

	public static class Options {
		public Map<String, String> storeKeys;
	}

	private static final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/** For tests only: the store reports this purchase as made. */
	public static void setPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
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

	/** No store activity is ever started, so no result belongs to the helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
