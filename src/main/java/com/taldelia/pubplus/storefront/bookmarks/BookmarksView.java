package com.taldelia.pubplus.storefront.bookmarks;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garnorex.autoweek.R;

/**
 * Bookmarks screen. Each time the view is created it opens a new database helper, which it closes
 * with the view, and reads the list once.
 */
public class BookmarksView extends Fragment {
    BookmarksAdapter adapter;
    IBookmarksCommands bookmarksCommandsHandler;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches it to the container.
        ListView bookmarksListView = (ListView) inflater.inflate(R.layout.bookmarksview, null);

        Context ctx = getActivity();

        bookmarksCommandsHandler = new BookmarksDbHelper(ctx);
        adapter = new BookmarksAdapter(ctx, bookmarksCommandsHandler);

        bookmarksListView.setAdapter(adapter);

        return bookmarksListView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((BookmarksDbHelper) bookmarksCommandsHandler).close();
    }
}
