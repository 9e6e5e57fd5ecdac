/*
 * Callbacks through which the purchase handler reports the product list and each successful
 * purchase.
 */
package com.taldelia.pubplus.storefront;

import java.util.List;

public interface InAppPurchaseListener 
{
	public void onProductListAvailable(final List<Product> productList);
	public void onProductPurchased(final String productId);
}
