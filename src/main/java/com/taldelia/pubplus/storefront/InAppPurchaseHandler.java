/*
 * Wraps an OpenIAB helper in one shared object that starts purchases and queries owned products,
 * reporting results to a single InAppPurchaseListener. Initialize must run before purchase or
 * getPurchasedItemsList, because it creates the helper that both use. Every command goes through
 * execute, which runs it at once once setup has succeeded, or else starts the asynchronous setup
 * and runs the command only if setup succeeds. Results come back through the two listener fields.
 * The host activity must pass its onActivityResult calls to this object so the helper can finish a
 * purchase flow.
 */
package com.taldelia.pubplus.storefront;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsKeys;
import com.taldelia.pubplus.AnalyticsTags;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class InAppPurchaseHandler 
{
	String PorscheInAppPurchaseKey="YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	/**
	 * Sent to the helper as the key for the Google Play store entry in Initialize.
	 */
	String base64EncodedPublicKey = PorscheInAppPurchaseKey; 

	// The helper object
	private OpenIabHelper mHelper;
	private static InAppPurchaseHandler instance=null;
	private InAppPurchaseListener listener;
	private Context ctx;
	/**
	 * True only after startSetup has reported success for the current helper.
	 */
	private Boolean helperInitialized=false;
	
	private InAppPurchaseHandler()
	{
		
	}
	
	/**
	 * Created on the first call; every later call returns the same object.
	 */
	public static InAppPurchaseHandler getInstance()
	{
		if(instance==null)
		{
			instance=new InAppPurchaseHandler();
		}
		return instance;
	}
	
	public void Initialize(Context _ctx,InAppPurchaseListener _listener)
	{
		ctx=_ctx;
		listener=_listener;
		// Create the helper, passing it our context and the public key to verify signatures with
		Map<String, String> storeKeys = new HashMap<String, String>();
		storeKeys.put("com.google.play", base64EncodedPublicKey);

		// Prepare the parameters
		OpenIabHelper.Options opts = new OpenIabHelper.Options();
		opts.storeKeys = storeKeys;

		// Transmit options and start using the helper
		mHelper = new OpenIabHelper(ctx, opts);
		// Each store front brings a new helper, which is set up before its first command.
		helperInitialized=false;
	}
	
	/**
	 * If setup fails, the command is not run and the flag stays false, so the next command tries
	 * setup again. Any exception thrown by a command is caught and discarded, on both paths.
	 */
	private void execute(final Callable<Void> inAppPurchaseCommand)
	{
		if(helperInitialized==false)
		{
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
			{
			   public void onIabSetupFinished(IabResult result) 
			   {
			      if (result.isSuccess()) 
			      {  
			      	helperInitialized=true;
			      	
			      	try {
						inAppPurchaseCommand.call();
					} catch (Exception e) {
					
					}
			      }
			   }
			});
		}
		else
		{
			try {
				inAppPurchaseCommand.call();
			} catch (Exception e) {
			
			}
		}
	}
	
	/**
	 * Records a START_PURCHASE analytics event with the product id, then starts the store's
	 * purchase flow tagged with RC_REQUEST. The outcome reaches mPurchaseFinishedListener once
	 * onActivityResult passes the result to the helper.
	 */
	public void purchase(final Activity act,final String productId)
	{
		execute(new Callable<Void>() 
		{
			public Void call() 
			{
				Map<String,String> values=new Hashtable<String,String>();
				values.put(AnalyticsKeys.PRODUCT_ID, productId);
				AnalyticsEngine.getInstance(act).tagEvent(AnalyticsTags.START_PURCHASE, values);
				
				mHelper.launchPurchaseFlow(act, productId, RC_REQUEST,
				mPurchaseFinishedListener);		
				
				return null;
			}
		});					
	}
	// Callback for when a purchase is finished
   final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
   		// Only a successful purchase reaches the listener, as the purchased SKU; failures and
   		// cancellations produce no callback.
   		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
   		{
   			if (!result.isFailure()) 
   			{
   				listener.onProductPurchased(purchase.getSku());
   			}
   		}
    };
	
	/**
	 * Asks for product details (the true flag) for the given SKUs; the answer arrives in
	 * mGotInventoryListener.
	 */
	public void getPurchasedItemsList(final List<String> skuList)
	{
		execute(new Callable<Void>() 
		{
			public Void call() 
			{
				mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
				return null;
			}
		});
	}	
	
 //  Listener that's called when we finish querying the items and subscriptions we own
   final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
   {
       public void onQueryInventoryFinished(IabResult result,Inventory inventory) 
       {
           // On failure the listener is not called at all, so callers get no empty list.
           if (result.isFailure() || inventory==null) 
           {
           		return;
           }
           
           List<Product> productList=new ArrayList<Product>();
           
           // Builds one Product for each SKU with details, marked purchased when the purchase map
           // also holds that SKU.
           for (Map.Entry<String, SkuDetails> entry : inventory.mSkuMap.entrySet()) 
           {
			   SkuDetails details=entry.getValue();
			   Boolean purchased=inventory.mPurchaseMap.containsKey(details.getSku());
			   Product product=new Product(details.getSku(),details.getPrice(),purchased);
			   product.setTitle(details.getTitle());
			   
			   String jsonStr=details.getJson();
			   if(jsonStr!=null)
			   {
				   try
				   {
	        	   		JSONObject json=new JSONObject(jsonStr);
	        	   		// When present, "purchaseTime" is read as milliseconds since the epoch and
	        	   		// stored as a Date.
	        	   		String purchaseTimeStr=json.optString("purchaseTime");
	        	   		if(purchaseTimeStr.length()>0)
	        	   		{
	        	   			long purchaseTimeMilliSecs=Long.parseLong(purchaseTimeStr);
	        	   			Date purchaseTime=new Date(purchaseTimeMilliSecs);
	        	   			product.setPurchaseTime(purchaseTime);
	        	   		}
				   }
				   catch (JSONException e)
				   {
					  
				   }
			   }
			   productList.add(product);			
           }
           listener.onProductListAvailable(productList);           
       }
   };
   
	/**
	 * Returns the helper's answer on whether this result belonged to its purchase flow.
	 */
	public Boolean onActivityResult(int requestCode,int resultCode,Intent data)
	{
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	// Request code for the purchase flow
   static final int RC_REQUEST = 101;
}
