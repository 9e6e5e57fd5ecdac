/*
 * Billing stand-in: a purchase of one sku.
 */
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
	String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
