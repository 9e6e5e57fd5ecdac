/*
 * Keeps one process-wide instance that turns the cached magazine metadata into subscription
 * products and asks the in-app purchase handler about them. Initialize starts a metadata download
 * on a new thread; when the downloader calls onMetadataDownload, the subscription list is read
 * from magazinedata.json and the ids of products without a title are sent to InAppPurchaseHandler.
 * The list is built on first use and reused afterwards, so later downloads do not rebuild it.
 */
package com.taldelia.pubplus.storefront;

import android.content.Context;

import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.storefront.download.MagazineMetadataDownloadListener;
import com.taldelia.pubplus.storefront.download.MagazineMetadataDownloader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineMetadata implements MagazineMetadataDownloadListener {
	private static MagazineMetadata instance = null;
	private MagazineMetadata(Context _ctx) {
		ctx = _ctx;
	}
	
	/**
	 * The Context from the first call is kept for the life of the instance; contexts passed later
	 * are ignored.
	 */
	public static MagazineMetadata getInstance(Context _ctx) {
		if (instance == null) {
			instance = new MagazineMetadata(_ctx);
		}
		return instance;
	}
	
	public void Initialize() {
		Thread thread = new Thread(new MagazineMetadataDownloader(ctx,this));
		thread.start();
	}
	
	public List<Product> getSubscriptions() {
		//load from the metadata cache
		if (subscriptionList == null) {
			subscriptionList = new ArrayList<Product>();
			//read metadata and extract subscriptions
            String folderToSearch = Utility.getMagazineCacheFolder(ctx);
            String jsonFilePath = folderToSearch + "magazinedata.json";
            String metadataStr = Utility.getFileContents(jsonFilePath);
            List<String> skus = getSubscriptionListFromMetadata(metadataStr);
            if (skus != null) {
                for (int i=0;i<skus.size();i++) {
                	// Each product starts with an empty price, not purchased and no title; the
                	// null title marks it for querying in updateInAppProducts.
                	Product subscription = new Product(skus.get(i),"",false);
                	subscriptionList.add(subscription);
                }
            }
		}
		return subscriptionList;
	}
	
	private Boolean isJET() {
		return (AppConfiguration.kPubId == 121 &&
				AppConfiguration.kMagId == 1) ? true : false;
	}
	
	/**
	 * Returns the productid of each entry in result.subscriptions, in order, or null on any JSON
	 * error.
	 */
	private List<String> getSubscriptionListFromMetadata(String jsonData) {
		List<String> skuList;
		try {
			JSONObject magazineMetadata = new JSONObject(jsonData);
			JSONArray subscriptionArray = magazineMetadata.getJSONObject("result").getJSONArray("subscriptions");

			skuList = new ArrayList<String>();
			
			for (int i=0;i<subscriptionArray.length();i++) {
				String productid = subscriptionArray.getJSONObject(i).getString("productid");
				//for JET, map the monthly subscription id to the one used in the store
				if ((isJET() && productid.compareTo("com.johnson.jetdigital.1monthsubscription")==0)) {
					productid = "com.johnson.jetdigital.onemonthsubscription";
				}
				skuList.add(productid);
			}
		} catch (JSONException e) {
			skuList = null;
		}

        return skuList;
	}

	@Override
	public void onMetadataDownload(String response) {
        // The response text is not used; products come from the cached metadata file.
        updateInAppProducts();
	}
	
	public Boolean isValidSubscription(String productSku)
	{
		boolean isSubscriptionValid = false;
		//check if the sku is one of the subscriptions
		Product p = findProductWithId(productSku);
		isSubscriptionValid = (p == null) ? false : true;
		
		return isSubscriptionValid;
	}
	
	/**
	 * Linear search by exact id, returning the first match or null.
	 */
	Product findProductWithId(String productid) {
		List<Product> subscriptions = getSubscriptions();
		for (int i=0;i<subscriptions.size();i++) {
			Product p = subscriptions.get(i);
			if (p.getProductId().compareTo(productid)==0) {
				return p;
			}
		}
		return null;
	}
	
	public void updateInAppProducts() {
 		List<Product> productList = getSubscriptions();
		List<String> productsToQuery;
		
		productsToQuery = new ArrayList<String>();
		for (int i=0;i<productList.size();i++) {
			Product product = productList.get(i);
			// Only products whose title is still null are queried, so ones already filled in are
			// skipped.
			if (product.getTitle() == null)
				productsToQuery.add(product.getProductId());
		}
		InAppPurchaseHandler.getInstance().getPurchasedItemsList(productsToQuery);
    }

    private Context ctx;
    private List<Product> subscriptionList;
}
