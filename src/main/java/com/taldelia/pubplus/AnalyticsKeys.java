/*
 * String keys for the value maps sent with analytics events. AnalyticsEngine.tagEvent fills the
 * publication, magazine, OS, app version, screen size and time-spent keys itself, so callers
 * supply the rest.
 */
package com.taldelia.pubplus;

public class AnalyticsKeys {
    public static String DEVICE_NAME = "Device Name";
    public static String SCREEN_WIDTH = "Screen Width"; 
    public static String SCREEN_HEIGHT = "Screen Height";   
    public static String OS_VERSION = "OS Version";
    public static String APP_VERSION = "App Version";
    public static String PUB_ID = "Pub ID";
    public static String MAG_ID = "Mag ID";
    public static String ISSUE_TITLE = "Issue Title";
    public static String ISSUE_ID = "Issue ID";
    public static String PROGRESS = "Progress";
    public static String ARTICLE_NAME = "Article Name";
    public static String ARTICLE_INDEX = "Article Index";
    public static String PAGE_INDEX = "Page Index";
    /**
     * Set by tagEvent only for exit events, in whole seconds, and only when at least 5. Exits
     * under 5 seconds are not sent at all.
     */
    public static String TIME_SPENT = "Time Spent";
    public static String PRODUCT_ID = "Product ID";
    public static String PRODUCT_TITLE = "Product Title";
    public static String ISSUE_STATE = "Issue State";
    public static String URL = "URL";
    public static String SECTION = "Section";
}
