/*
 * Holds one issue's catalog data and tells registered IssueListeners when its state, price,
 * progress or thumbnail changes. Each change passes one bit flag naming what changed. The large
 * thumbnail URL is derived from the thumbnail URL. The copy constructor copies the data but starts
 * with no listeners.
 */
package com.taldelia.pubplus.storefront;

import java.util.ArrayList;
import java.util.Date;

public class Issue 
{
	/**
	 * Each flag is a separate bit; every setter sends exactly one of them.
	 */
	public static final int STATE_CHANGED=0x0001;
	public static final int PROGRESS_CHANGED=0x0002;
	public static final int THUMBNAIL_CHANGED=0x0004;
	public static final int PRICE_CHANGED=0x0008;
	
	private String editionId;
	private String title;
	private Date launchDate;
	private String thumbnail;
	private String largeThumbnail;
	private String description;
	private int progress;
	private IssueState state;
	private String price;
	private String productId;
		
	ArrayList<IssueListener> listeners;
	
	Issue(final String _editionId,final String _productId,final String _title,final Date _launchDate,final String _thumbnail,final String _description,final int _progress)
	{
		editionId=_editionId;
		productId=_productId;
		title=_title;
		launchDate=_launchDate;
		thumbnail=_thumbnail;
		String link = "thumbnail.jpg";
		String replacingLink = "thumbnail_latest.jpg";
		// For example "a/thumbnail.jpg" becomes "a/thumbnail_latest.jpg"; a URL without that name
		// is kept unchanged. The thumbnail must not be null.
		largeThumbnail = thumbnail.replace(link, replacingLink);
		description=_description;
		progress=_progress;
		// A new issue starts as READY_TO_DOWNLOAD with an empty price.
		state=IssueState.READY_TO_DOWNLOAD;
		price="";
		listeners=new ArrayList<IssueListener>();
	}
	
	Issue(final Issue toCopy)
	{
		editionId=toCopy.editionId;
		title=toCopy.title;
		launchDate=toCopy.launchDate;
		thumbnail=toCopy.thumbnail;
		String link = "thumbnail.jpg";
		String replacingLink = "thumbnail_latest.jpg";
		largeThumbnail = thumbnail.replace(link, replacingLink);
		description=toCopy.description;
		progress=toCopy.progress;
		state=toCopy.state;
		productId=toCopy.productId;
		price=toCopy.price;
		// Listeners of the source issue are not carried over.
		listeners=new ArrayList<IssueListener>();
	}
	
	String getThumbnail()
	{
		return thumbnail;
	}
	
	
	String getLargeThumbnail()
	{
		return largeThumbnail;
	}
	
	String getTitle()
	{
		return title;
	}
	
	Date getLaunchDate()
	{
		return launchDate;
	}
	
	int getProgress()
	{
		return progress;
	}
	
	IssueState getState()
	{
		return state;
	}
	
	String getPrice()
	{
		return price;
	}
	
	String getDescription()
	{
		return description; 
	}
	
	String getEditionId()
	{
		return editionId;
	}
	
	String getProductId()
	{
		return productId;
	}
	
	/**
	 * Calls each listener in turn, on the caller's thread, before the setter returns.
	 */
	private void updateListeners(int whatChanged)
	{
		for(int i=0;i<listeners.size();++i)
		{
			IssueListener listener=listeners.get(i);
			listener.onIssueDataChange(this, whatChanged);
		}
	}
	
	public void addListener(IssueListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeListener(IssueListener listener)
	{
		listeners.remove(listener);
	}	

	public void setState(IssueState _state)
	{
		state=_state;
		updateListeners(STATE_CHANGED);
	}	
	
	public void setPrice(String _price)
	{
		price=_price;
		updateListeners(PRICE_CHANGED);		
	}
	
	public void setProgress(int newProgress)
	{
		progress=newProgress;
		// At 100 or more the state becomes ARCHIVE, but only PROGRESS_CHANGED is sent, not
		// STATE_CHANGED.
		if(progress>=100)
		{
			state=IssueState.ARCHIVE;
		}
		updateListeners(PROGRESS_CHANGED);		
	}
	
	public void setThumbnail(String newThumbnail)
	{
		// largeThumbnail keeps the value derived when the issue was constructed.
		thumbnail=newThumbnail;
		updateListeners(THUMBNAIL_CHANGED);		
	}
	
}
