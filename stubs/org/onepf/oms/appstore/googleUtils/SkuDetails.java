/*
 * Billing stand-in: a product's store details; json is the store's raw answer for it.
 */
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {
	String sku;
	String price;
	String title;
	String json;

	public SkuDetails(String sku, String price, String title, String json) {
		this.sku = sku;
		this.price = price;
		this.title = title;
		this.json = json;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getJson() {
		return json;
	}
}
