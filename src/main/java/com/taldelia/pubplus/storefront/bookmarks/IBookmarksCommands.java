/*
 * Bookmark operations keyed by edition id, article index and page index. BookmarksDbHelper
 * implements them, and BookmarksAdapter calls them.
 */
package com.taldelia.pubplus.storefront.bookmarks;

import java.util.List;

public interface IBookmarksCommands
{
	void addBookmark(int editionId, int articleIndex, int pageIndex, String thumbnailUrl);
	void deleteBookmark(int editionId, int articleIndex, int pageIndex);
	void deleteAllBookmarks(int editionId);
	List<BookmarkItem> getBookmarkList();
	Boolean isBookmarked(int editionId, int articleIndex, int pageIndex);
}
