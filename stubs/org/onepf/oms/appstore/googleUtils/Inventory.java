/*
 * Billing stand-in: the store details and purchases of the queried skus, keyed by sku.
 */
package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	public Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
}
