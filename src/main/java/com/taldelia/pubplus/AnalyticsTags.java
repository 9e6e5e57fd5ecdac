/*
 * Event names given to AnalyticsEngine.tagEvent and passed on unchanged as the Localytics event
 * name, so editing a value renames the event in reports.
 */
package com.taldelia.pubplus;

public class AnalyticsTags {
    /**
     * Like most tags here, the download events are neither start nor end events in
     * AnalyticsEngine. They carry no time spent and are never dropped by its 5-second rule.
     */
    public static String DOWNLOAD_START = "Download Start";
    public static String DOWNLOAD_PAUSE = "Download Pause";
    public static String DOWNLOAD_RESUME = "Download Resume";
    public static String DOWNLOAD_COMPLETE = "Download Complete";
    /**
     * OPEN_ISSUE, OPEN_ARTICLE and OPEN_PAGE are the engine's start events. EXIT_ISSUE,
     * EXIT_ARTICLE and EXIT_PAGE are its end events, paired with them by list position. An exit
     * reports seconds since its matching open, plus any time that updateTimeSpent stored for that
     * open. Sending an open again restarts its clock.
     */
    public static String OPEN_ISSUE = "Open Issue";
    public static String EXIT_ISSUE = "Exit Issue";
    public static String OPEN_ARTICLE = "Open Article";
    public static String EXIT_ARTICLE = "Exit Article";
    public static String OPEN_PAGE = "Open Page";
    public static String EXIT_PAGE = "Exit Page";
    public static String ARCHIVE_ISSUE = "Archive Issue";
    public static String BOOKMARK_ARTICLE = "Bookmark Article";
    public static String UNBOOKMARK_ARTICLE = "UnBookmark Article";
    public static String BACKBUTTON_PRESSED = "Backbutton Pressed";

    public static String OPEN_TOC = "Open TOC";
    public static String CLOSE_TOC = "Close TOC";
    public static String JUMP_FROM_TOC = "From TOC";

    public static String OPEN_BOOKMARKS= "Open Bookmark View";
    public static String DELETE_BOOKMARK = "Delete Bookmark";
    public static String JUMP_FROM_BOOKMARK = "Jump From Bookmark";

    public static String START_SIGNIN = "Start Sign In";
    public static String SIGNED_IN = "Logged In";
    public static String SIGNED_OUT = "Signed Out";

    public static String OPEN_DETAIL_WINDOW = "Open Detail Window";
    public static String START_PURCHASE = "Start Purchase";
    public static String COMPLETE_PURCHASE = "Complete Purchase";

    public static String START_BUY_ISSUE = "Start Buy Issue";
    public static String COMPLETE_BUY_ISSUE = "Complete Buy Issue";
    public static String START_BUY_SUBSCRIPTION = "Start Buy Subscription";
    public static String COMPLETE_BUY_SUBSCRIPTION = "Complete Buy Subscription";

    public static String OPEN_LIVE = "Open Live";
    public static String OPEN_FEEDBACK = "Open Feedback";
    public static String AUDIO_PLAYED = "Audio Played";
    public static String VIDEO_PLAYED = "Video Played";
    public static String BEAUTY_OF_THE_WEEK = "Beauty Of The Week";
    public static String DRAW_OPENED = "Draw Opened";

    public static String HYPERLINK_CLICKED = "Hyperlink Clicked";
    public static String PANO_SWIPED = "Pano Swiped";

    public static String JUMP_TAPPED = "Jump Tapped";
}
