/*
 * Stand-in for the Localytics analytics session, which no registry here serves. It sends nothing:
 * each call is written to the log under the tag "LocalyticsSession".
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class LocalyticsSession {
	private static final String TAG = "LocalyticsSession";

	public LocalyticsSession(Context context) {
	}

	public void open() {
		Log.i(TAG, "open");
	}

	public void close() {
		Log.i(TAG, "close");
	}

	public void upload() {
		Log.i(TAG, "upload");
	}

	public void tagEvent(String event, Map<String, String> attributes) {
		Log.i(TAG, "tagEvent " + event + " " + attributes);
	}
}
