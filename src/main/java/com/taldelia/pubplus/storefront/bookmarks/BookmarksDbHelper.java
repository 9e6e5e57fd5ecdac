/*
 * Stores bookmarks in one SQLite table with no key or uniqueness constraint and serves them
 * through IBookmarksCommands. A bookmark is identified by edition id, article index and page index
 * together. addBookmark checks for that triple first, so that path stores each triple once.
 * Deletes match the full triple, or only the edition in deleteAllBookmarks. Reads turn every row
 * into a BookmarkItem in the order the query returns.
 */
package com.taldelia.pubplus.storefront.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class BookmarksDbHelper extends SQLiteOpenHelper implements IBookmarksCommands {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Bookmarks.db";
    public static final String TABLE_NAME = "BookmarkList";

    public BookmarksDbHelper(Context context) {
        // The framework runs onCreate on the first open of a database that does not yet exist.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The table name is written out here and must stay equal to TABLE_NAME.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE BookmarkList (" +
                    BookmarkEntry.COLUMN_NAME_EDITION_ID + " INTEGER," +
                    BookmarkEntry.COLUMN_NAME_ARTICLE_INDEX + " INTEGER," +
                    BookmarkEntry.COLUMN_NAME_PAGE_INDEX + " INTEGER," +
                    BookmarkEntry.COLUMN_NAME_THUMBNAIL_URL + " TEXT )";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Adds a row without any duplicate check. It returns true when db.insert reports a row id and
     * false when it returns -1 on failure.
     */
    public Boolean insert(int editionId, int articleIndex, int pageIndex, String thumbnailUrl) {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(BookmarkEntry.COLUMN_NAME_EDITION_ID, editionId);
        values.put(BookmarkEntry.COLUMN_NAME_ARTICLE_INDEX, articleIndex);
        values.put(BookmarkEntry.COLUMN_NAME_PAGE_INDEX, pageIndex);
        values.put(BookmarkEntry.COLUMN_NAME_THUMBNAIL_URL, thumbnailUrl);

        // Insert the new row, returning the primary key value of the new row
        long newRowId;
        newRowId = db.insert(TABLE_NAME, null, values);

        if (newRowId != -1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Removes every row matching the triple and returns true if at least one went.
     */
    public Boolean delete(int editionId, int articleIndex, int pageIndex) {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();
        // Define 'where' part of query.
        String selection = BookmarkEntry.COLUMN_NAME_EDITION_ID + " = ? AND " + BookmarkEntry.COLUMN_NAME_ARTICLE_INDEX + " = ? AND " + BookmarkEntry.COLUMN_NAME_PAGE_INDEX + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(editionId), String.valueOf(articleIndex), String.valueOf(pageIndex)};
        // Issue SQL statement.
        int rowsAffected = db.delete(TABLE_NAME, selection, selectionArgs);

        if (rowsAffected != 0) {
            return true;
        } else {
            return false;
        }

    }

    public Boolean hasEntry(int editionId, int articleIndex, int pageIndex) {
        String selection = BookmarkEntry.COLUMN_NAME_EDITION_ID + "=? AND " + BookmarkEntry.COLUMN_NAME_ARTICLE_INDEX + "=? AND " + BookmarkEntry.COLUMN_NAME_PAGE_INDEX + "=?";
        String[] selectionArgs = {String.valueOf(editionId), String.valueOf(articleIndex), String.valueOf(pageIndex)};
        // Only the count matters, so a single column is fetched. The cursor is closed before the
        // result is returned.
        String[] columnsToReturn = {BookmarkEntry.COLUMN_NAME_EDITION_ID};

        SQLiteDatabase db = getReadableDatabase();
        Cursor result = db.query(TABLE_NAME, columnsToReturn,
                selection, selectionArgs,
                null, null, null);
        int count = result.getCount();
        result.close();

        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns an open cursor over all rows, which the caller must close.
     */
    public Cursor getAllRows() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor result = db.query(TABLE_NAME, null, null, null, null, null, null);
        return result;
    }

    public abstract static class BookmarkEntry implements BaseColumns {
        public static final String COLUMN_NAME_EDITION_ID = "editionId";
        public static final String COLUMN_NAME_ARTICLE_INDEX = "articleIndex";
        public static final String COLUMN_NAME_PAGE_INDEX = "pageIndex";
        public static final String COLUMN_NAME_THUMBNAIL_URL = "thumbnailUrl";
    }

    @Override
    public void addBookmark(int editionId, int articleIndex, int pageIndex, String thumbnailUrl) {
        // A duplicate triple is ignored silently, and the first thumbnail URL stays.
        if (!isBookmarked(editionId, articleIndex, pageIndex)) {
            insert(editionId, articleIndex, pageIndex, thumbnailUrl);
        }
    }

    @Override
    public void deleteBookmark(int editionId, int articleIndex, int pageIndex) {
        // The delete result is dropped, so deleting a missing bookmark is a silent no-op.
        delete(editionId, articleIndex, pageIndex);
    }

    @Override
    public void deleteAllBookmarks(int editionId) {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();
        // Define 'where' part of query.
        String selection = BookmarkEntry.COLUMN_NAME_EDITION_ID + " = ? ";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(editionId)};
        // Issue SQL statement.
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public List<BookmarkItem> getBookmarkList() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor result = db.query(TABLE_NAME, null, null, null, null, null, null);

        // On an empty table moveToFirst leaves the cursor past the end, so the loop is skipped and
        // an empty list is returned.
        result.moveToFirst();

        // Column positions are looked up once and reused for every row.
        int editionIdColIndex = result.getColumnIndex(BookmarkEntry.COLUMN_NAME_EDITION_ID);
        int articleColIndex = result.getColumnIndex(BookmarkEntry.COLUMN_NAME_ARTICLE_INDEX);
        int pageColIndex = result.getColumnIndex(BookmarkEntry.COLUMN_NAME_PAGE_INDEX);
        int thumbnailColIndex = result.getColumnIndex(BookmarkEntry.COLUMN_NAME_THUMBNAIL_URL);

        List<BookmarkItem> bookmarkList = new ArrayList<BookmarkItem>();

        while (!result.isAfterLast()) {
            int editionId = result.getInt(editionIdColIndex);

            int articleIndex = result.getInt(articleColIndex);
            int pageIndex = result.getInt(pageColIndex);
            String thumbnailUrl = result.getString(thumbnailColIndex);

            BookmarkItem bkmark = new BookmarkItem(editionId, articleIndex, pageIndex, thumbnailUrl);
            bookmarkList.add(bkmark);

            result.moveToNext();
        }
        result.close();
        return bookmarkList;
    }

    @Override
    public Boolean isBookmarked(int editionId, int articleIndex, int pageIndex) {
        return hasEntry(editionId, articleIndex, pageIndex);
    }
}
