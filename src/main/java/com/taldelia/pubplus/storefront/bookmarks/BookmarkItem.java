/*
 * Immutable bookmark record: edition id, article index, page index and thumbnail URL.
 * BookmarksDbHelper builds one per stored row, and the adapter displays it.
 */
package com.taldelia.pubplus.storefront.bookmarks;

public class BookmarkItem
{
	private int editionId;
	private int articleIndex;
	private int pageIndex;
	private String thumbnailUrl;
	
	public BookmarkItem( int _editionId, int _articleIndex, int _pageIndex, String _thumbnailUrl )
	{
		editionId = _editionId;
		articleIndex = _articleIndex;
		pageIndex = _pageIndex;
		thumbnailUrl = _thumbnailUrl;
	}
	
	public int getEditionId()
	{
		return editionId;
	}
	public int getArticleIndex()
	{
		return articleIndex;
	}
	public int getPageIndex()
	{
		return pageIndex;
	}
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}
}
