/*
 * A detail panel for one issue that shows its large thumbnail and description and offers close,
 * buy or download, and subscribe buttons. Its child views are looked up by id, so Initialize must
 * run after the layout's children exist. Initialize asks for fresh in-app product data, loads the
 * image through BitmapLoadPool, and wires each button either to InAppPurchaseHandler or to the
 * supplied IssueCommands. Every action button removes this panel from its parent before acting.
 * The subscribe button appears only when a subscription product has a title; tapping it reveals
 * one purchase button for each such subscription.
 */
package com.taldelia.pubplus.storefront;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsKeys;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.BitmapLoadPool;
import com.taldelia.pubplus.BitmapLoader;
import com.taldelia.pubplus.Utility;
import com.garnorex.autoweek.R;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class IssueDetailView extends RelativeLayout
{
	Activity act;
	ViewGroup parent;
	public IssueDetailView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public IssueDetailView(Context context) 
	{
		super(context);
	}
	
	 /**
	  * Returning true from onTouch marks every touch on the given view as consumed.
	  */
	 private void blockTouchEventsToParentView(View detailView) 
	 {
		 detailView.setOnTouchListener(new View.OnTouchListener() 
		 {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				return true;
			}
		});			 
	 }
	
	
	void Initialize(Activity _act,final Issue issueData,ViewGroup _parent,InAppPurchaseListener purchaseListener,final IssueCommands issueCommandsHandler)
	{
		act=_act;
		parent=_parent;
		
		// The subscription list read below comes from the same MagazineMetadata instance.
		MagazineMetadata.getInstance(act).updateInAppProducts();
		
		final String largeThumbnail=issueData.getLargeThumbnail();
		// The edition id must be a decimal integer string, or parseInt throws
		// NumberFormatException.
		final int editionId=Integer.parseInt(issueData.getEditionId());
		
		// The image is read from the local path mapped from the large thumbnail URL and loaded
		// through the pool.
		String localPath=Utility.getLocalPathForUrl(act,largeThumbnail);
		final ImageView thumb=(ImageView)findViewById(R.id.detailViewImage);
		BitmapLoader bgImageLoadTask = new BitmapLoader(act,localPath, thumb, null);
		
		BitmapLoadPool.loadBitmap(bgImageLoadTask);
		
		TextView descriptionView=(TextView)findViewById(R.id.detailViewText);
		// The description view may be absent; the close, buy and subscribe buttons are used
		// without a null check.
		if(descriptionView!=null)
		{
			descriptionView.setText(issueData.getDescription());
		}
		
		final IssueDetailView view=this;
		Button closeButton=(Button)findViewById(R.id.detailviewclosebtn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				parent.removeView(view);						
			}
		});
		
		final Button buyDownloadBtn=(Button)findViewById(R.id.detailviewbuydownloadbtn);
		// The button's role follows the state: BUY starts a purchase of the issue's product,
		// READY_TO_DOWNLOAD starts a download and logs it, and any other state hides the button.
		if(issueData.getState()==IssueState.BUY)
		{
			buyDownloadBtn.setText(R.string.buy);
			buyDownloadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					parent.removeView(view);		
					
					// The purchase result reaches the handler's listener, not this panel, which is
					// already removed.
					InAppPurchaseHandler.getInstance().purchase(act,issueData.getProductId());
								
				}
			});
		}
		else if (issueData.getState()==IssueState.READY_TO_DOWNLOAD)
		{
			buyDownloadBtn.setText(R.string.download);
			buyDownloadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					parent.removeView(view);						
					issueCommandsHandler.startDownload(editionId);
				
					logAnalyticsForIssueDownload(issueData);
				}
			});			
		}
		else
		{
			buyDownloadBtn.setVisibility(View.GONE);
		}
		
		final Button subscribeButton=(Button)findViewById(R.id.detailviewsubscribebtn);
		
		List<Product> subscriptions=MagazineMetadata.getInstance(act).getSubscriptions();
		// Hidden by default and shown as soon as one subscription has a non-null title.
		subscribeButton.setVisibility(View.GONE);
		for(int i=0;i<subscriptions.size();++i)
		{
			Product subscription=subscriptions.get(i);
			String title=subscription.getTitle();
			
			if(title!=null)
			{					
				subscribeButton.setVisibility(View.VISIBLE);
				break;
			}
		}		
		// Keep touches from reaching the views behind this one
		blockTouchEventsToParentView(view);
		
		subscribeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
						
				final LinearLayout subscribeList=(LinearLayout)view.findViewById(R.id.subscriptionList);
				// Only the first tap builds the list; once it is visible, later taps do nothing,
				// so buttons are not added twice.
				if(subscribeList.getVisibility()!=View.VISIBLE)
				{
					subscribeList.setVisibility(View.VISIBLE);				
					
					//Hide the thumbnail if there is a subscriptions list
					thumb.setVisibility(View.GONE);
					
					View thumbContainer=view.findViewById(R.id.thumbContainer);
					
					Drawable border=act.getResources().getDrawable(R.drawable.detailviewthumbbg);
					
					thumbContainer.setBackground(border);
					
					
					
					List<Product> subscriptions=MagazineMetadata.getInstance(act).getSubscriptions();
					for(int i=0;i<subscriptions.size();++i)
					{
						Product subscription=subscriptions.get(i);
						String title=subscription.getTitle();
						
						// Subscriptions without a title get no button, matching the visibility
						// test above.
						if(title!=null)
						{					
							final String productId=subscription.getProductId();
							Button btn=new Button(act);
							
							btn.setOnClickListener(new View.OnClickListener() 
							{								
								@Override
								public void onClick(View v) 
								{
									parent.removeView(view);								
									InAppPurchaseHandler.getInstance().purchase(act,productId);
								}
							});
							
							// For example, title "Yearly" with price "9.99" gives the label
							// "Yearly 9.99".
							btn.setText(title+" "+subscription.getPrice());
							
							LinearLayout.LayoutParams btnParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);							
							subscribeList.addView(btn, btnParams);
						}
					}				
				}
			}
		});
	}	
	/**
	 * Records a DOWNLOAD_START event with the issue's edition id and title.
	 */
	private void logAnalyticsForIssueDownload(Issue issue)
	{
		Map<String,String> values=new Hashtable<String,String>();
		values.put(AnalyticsKeys.ISSUE_ID, issue.getEditionId());
		values.put(AnalyticsKeys.ISSUE_TITLE, issue.getTitle());
		
		AnalyticsEngine.getInstance(act).tagEvent(AnalyticsTags.DOWNLOAD_START, values);
	}

}
