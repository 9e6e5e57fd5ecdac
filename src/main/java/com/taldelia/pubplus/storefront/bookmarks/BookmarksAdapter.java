/*
 * Feeds the bookmark list view from an IBookmarksCommands source. The list is fetched when the
 * adapter is built and again after each delete. Each row shows the thumbnail from its local cached
 * file and opens the reader at the bookmarked edition, article and page when tapped. Its button
 * deletes that bookmark through the same source. Both actions log an analytics event.
 */
package com.taldelia.pubplus.storefront.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.reader.ReaderActivity;
import com.garnorex.autoweek.R;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BookmarksAdapter extends BaseAdapter {
    Context context;
    List<BookmarkItem> rowItem;

    IBookmarksCommands commandsHandler;

    BookmarksAdapter(Context context, IBookmarksCommands _commandsHandler) {
        this.context = context;
        commandsHandler = _commandsHandler;
        // A snapshot: bookmarks added elsewhere appear only after the list is fetched again.
        rowItem = commandsHandler.getBookmarkList();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows skip inflation, but both listeners are set again below, so a reused row
        // always acts on its current bookmark.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.bookmarkitemview, null);
        }

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.bookmarkThumb);
        // Captured by both listeners, so each click refers to the bookmark bound when the row was
        // last drawn.
        final BookmarkItem bookmark = rowItem.get(position);
        String thumbnailUrl = bookmark.getThumbnailUrl();
        // The thumbnail is read from the local path that Utility derives from the edition id and
        // URL, not from the network.
        File imageFile = new File(Utility.getLocalPathForUrl(context, bookmark.getEditionId(), thumbnailUrl));
        imgIcon.setImageURI(Uri.fromFile(imageFile));

        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launch the magazine at the bookmarked location
                Intent magazineViewer = new Intent(context, ReaderActivity.class);
                // The edition id is sent as a string while the two indices go as ints.
                magazineViewer.putExtra("issueId", String.valueOf(bookmark.getEditionId()));
                magazineViewer.putExtra("articleIndex", bookmark.getArticleIndex());
                magazineViewer.putExtra("pageIndex", bookmark.getPageIndex());
                context.startActivity(magazineViewer);
                logAnalytics(AnalyticsTags.JUMP_FROM_BOOKMARK);
            }
        });
        Button deleteButton = (Button) convertView.findViewById(R.id.deleteBookmark);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandsHandler.deleteBookmark(bookmark.getEditionId(), bookmark.getArticleIndex(), bookmark.getPageIndex());
                // refresh the list
                rowItem = commandsHandler.getBookmarkList();
                notifyDataSetChanged();
                logAnalytics(AnalyticsTags.DELETE_BOOKMARK);
            }
        });

        return convertView;
    }

    private void logAnalytics(String eventTag) {
        Map<String, String> values = new Hashtable<String, String>();
        AnalyticsEngine.getInstance(context).tagEvent(eventTag, values);
    }

    @Override
    public int getCount() {
        return rowItem.size();
    }

    @Override
    public Object getItem(int position) {
        return rowItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // BookmarkItem does not override equals, so indexOf matches this exact object and returns
        // the position itself.
        return rowItem.indexOf(getItem(position));
    }

}
