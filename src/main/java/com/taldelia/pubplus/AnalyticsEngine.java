package com.taldelia.pubplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;

import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Single shared wrapper around the Localytics session. It adds device and app fields to every
 * event and times the open/exit pairs in startEvents and endEvents.
 */
public class AnalyticsEngine {
    private LocalyticsSession localyticsSession;
    private Context ctx;
    private static AnalyticsEngine instance = null;
    /**
     * Start times are millisecond timestamps cut to int, keyed by start event name.
     */
    private Map<String, Integer> startTimeMap  = new Hashtable<String, Integer>();
    private Map<String, Integer> timeSpentSoFar  = new Hashtable<String, Integer>();
    /**
     * startEvents and endEvents are matched by index: the end event at index i closes the start
     * event at index i, so both lists must keep the same order.
     */
    private ArrayList<String> startEvents;
    private ArrayList<String> endEvents;
    
    private AnalyticsEngine(Context c) {
        ctx = c;
        localyticsSession = new LocalyticsSession(ctx);      
        
        startEvents = new ArrayList<String>();
        startEvents.add(AnalyticsTags.OPEN_ISSUE);
        startEvents.add(AnalyticsTags.OPEN_ARTICLE);
        startEvents.add(AnalyticsTags.OPEN_PAGE);

        endEvents = new ArrayList<String>();
        endEvents.add(AnalyticsTags.EXIT_ISSUE);
        endEvents.add(AnalyticsTags.EXIT_ARTICLE);
        endEvents.add(AnalyticsTags.EXIT_PAGE);
    }
    
    /**
     * The context from the first call is kept for the life of the instance; later arguments are
     * ignored.
     */
    public static AnalyticsEngine getInstance(Context ctx) {
        if (instance == null) {
            instance = new AnalyticsEngine(ctx);
        }
        return instance;
    }
    
    public void openSession(){
    	// Uploading right after open and close sends queued events without waiting for a later
    	// session.
    	localyticsSession.open();
        localyticsSession.upload(); 
    }
    
    public void closeSession(){
    	localyticsSession.close();
        localyticsSession.upload();
    }
    
    private void dumpToConsole(String event, Map<String, String> values) {
        android.util.Log.i("AnalyticsLog", "------------------------------------");
        android.util.Log.i("AnalyticsLog", "Event : " + event);
        
        for (Map.Entry<String, String> entry : values.entrySet()) {
            android.util.Log.i("AnalyticsLog", entry.getKey() + " : " + entry.getValue());
        }
    }
    
    /**
     * Restarts the clock only for start events already seen; events never opened are not added.
     */
    public void resetStartTime(){
    	Date d = new Date();
    	// Only the low 32 bits of the millisecond time are kept. Differences stay correct across a
    	// wrap while the interval is under about 24.8 days, because int subtraction wraps the same
    	// way.
    	Integer currTimeStamp = (int) d.getTime();
    	for (Map.Entry<String, Integer> entry : startTimeMap.entrySet()) {
    		String event = entry.getKey();
    		startTimeMap.put(event, currTimeStamp);
    	}
    }
    
    public void updateTimeSpent() {
    	Date d = new Date();
    	Integer currTimeStamp = (int) d.getTime();
    	
    	for (Map.Entry<String, Integer> entry : startTimeMap.entrySet()) {
    		String event = entry.getKey();
    		Integer startTime = entry.getValue();
    		Integer timeSpent = currTimeStamp - startTime;
    		Integer timeSpentInPrevSessions = timeSpentSoFar.get(event);
    		
    		if (timeSpentInPrevSessions != null) {
    			timeSpent += timeSpentInPrevSessions;
    		}
    		timeSpentSoFar.put(event, timeSpent);
    		// The stored session is not counted again by an end event before the next resume.
    		entry.setValue(currTimeStamp);
    	}
    }
    
    /**
     * Returns 0 after recording the start for start events, whole seconds for end events, and null
     * for an end event that no start event came before and for any other event.
     */
    private Integer calculateTimeSpent(String event) {
    	Integer timeSpent = null;
    	
    	if (startEvents.contains(event)) {
    		Date d = new Date();
    		Integer currTimeStamp = (int) d.getTime();
    		
    		startTimeMap.put(event, currTimeStamp);
    		// Sessions stored for an earlier pair of this event are not this pair's.
    		timeSpentSoFar.remove(event);
    		
    		// there is no time spent for a startEvent
    		timeSpent = 0;
    	} else if (endEvents.contains(event)) {
    		Date d = new Date();
    		Integer currTimeStamp = (int) d.getTime();
    		
    		Integer startTime;

    		Integer corrStartEventIdx = endEvents.indexOf(event);
    		String corrStartEvent = startEvents.get(corrStartEventIdx);
    		// An end event with no start event before it, as for a reader opened from a bookmark,
    		// has no time spent and is sent without one.
    		startTime = startTimeMap.get(corrStartEvent);
    		if (startTime == null) {
    			return null;
    		}
    		
    		Integer timeSpentInCurrSession = currTimeStamp - startTime;
    		// updateTimeSpent stores the earlier sessions under the start event's name.
    		Integer timeSpentInPrevSessions = timeSpentSoFar.get(corrStartEvent);
    		
    		if (timeSpentInPrevSessions != null) {
    			timeSpentInCurrSession += timeSpentInPrevSessions;
    		}
    		
    		// Integer division truncates, so 4999 ms gives 4.
    		timeSpent = timeSpentInCurrSession/1000;
    	}
    	
    	return timeSpent;
    }
        
    /**
     * Adds keys to the caller's map, so values must be non-null and mutable.
     */
    public void tagEvent(String event, Map<String, String> values) {
    	values.put(AnalyticsKeys.PUB_ID, String.valueOf(AppConfiguration.kPubId));
        values.put(AnalyticsKeys.MAG_ID, String.valueOf(AppConfiguration.kMagId)); 
        values.put(AnalyticsKeys.OS_VERSION, android.os.Build.VERSION.RELEASE);
        
        // If the package lookup fails, the event is sent without APP_VERSION.
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String version = pInfo.versionName;
            values.put(AnalyticsKeys.APP_VERSION, version);
        }
        catch (Exception e) {
        }
        
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        
        values.put(AnalyticsKeys.SCREEN_WIDTH, String.valueOf(screenWidth));
        values.put(AnalyticsKeys.SCREEN_HEIGHT, String.valueOf(screenHeight));
        
        Integer timeSpent = calculateTimeSpent(event);
        
        // Start events yield 0 here and so are never sent; only their start time is recorded.
        if (timeSpent != null) {
        	// don't add tags if time spent is less than 5 seconds
        	if (timeSpent < 5) {
        		return;
        	}
        	
        	// add a time spent metric wherever applicable
        	values.put(AnalyticsKeys.TIME_SPENT , String.valueOf(timeSpent));
        }
        
        localyticsSession.tagEvent(event, values);       
    }    
}
