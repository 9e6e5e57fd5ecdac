/*
 * Places an invisible tap area on the page container at the feature's "trigger" rectangle. A tap
 * asks the container to close other audio and video features, then plays the locally stored copy
 * of "url" through a new MediaPlayer and logs an analytics event. pauseFeature releases the
 * current player and clears the field, and playAudio calls it before creating the next one, so
 * each feature holds one player at a time. A JSON error in the constructor leaves the feature
 * without a tap area, and any failure while playing is swallowed.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsKeys;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.reader.Bounds;
import com.taldelia.pubplus.reader.FeatureContainer;
import com.taldelia.pubplus.reader.IFeature;
import com.taldelia.pubplus.reader.ReadHistory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioFeature implements IFeature {

	Activity act;
	JSONObject feature;
	RelativeLayout parent;
	VideoView video;
	MediaPlayer mediaPlayer;
	FeatureContainer featureContainer;
	/**
	 * Read from "repeatcount" and defaults to 1 when the key is absent or empty; a non-numeric
	 * value throws NumberFormatException, which the JSONException catch below does not cover.
	 */
	int repeatCount;
	Boolean isTriggerable;
	
	public AudioFeature(Activity _act, JSONObject _feature, FeatureContainer _featureContainer) {
		act = _act;
		feature = _feature;
		featureContainer = _featureContainer;
		parent = featureContainer.getContainer();
		repeatCount = 1;
		isTriggerable = false;
		
		try {
			String repeatCountStr = feature.optString("repeatcount");
			if(repeatCountStr.isEmpty()) {
				repeatCount = 1;
			}
			else {
				repeatCount = Integer.parseInt(repeatCountStr);
			}
			
			// The comparison is exact and case-sensitive, so only "YES" gives true; an absent key
			// yields an empty string and false.
			isTriggerable = (feature.optString("triggerable").compareTo("YES") == 0);
			
			/* get the trigger info and set the onclick functionality */
			String triggerStr = feature.getString("trigger");
	    	Bounds triggerBounds = Bounds.parseRect(triggerStr);
	    	// A plain View draws nothing, so it acts as a transparent hit area placed by its
	    	// margins inside the RelativeLayout.
	    	View triggerBtn = new View(act);
	    	RelativeLayout.LayoutParams triggerLayoutParams = new RelativeLayout.LayoutParams(triggerBounds.width, triggerBounds.height);
	    	triggerLayoutParams.topMargin = triggerBounds.top;
	    	triggerLayoutParams.leftMargin = triggerBounds.left;
	    	parent.addView(triggerBtn, triggerLayoutParams);
	    	triggerBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    		playAudio();
				}
			});
		} 
		catch (JSONException e) { }
	}

	@Override
	public void playFeature() {
		
	}

	private void logAnalytics(){
		Map<String, String> values = ReadHistory.getInstance().getCurrentPageDetailsForAnalytics();
		String audioUrl = feature.optString("url");
		values.put(AnalyticsKeys.URL, audioUrl);
		AnalyticsEngine.getInstance(act).tagEvent(AnalyticsTags.AUDIO_PLAYED, values);
	}

	/* Play the audio file */
	private void playAudio() {
		// This runs before the local path is looked up, so other features are closed even when
		// this tap then finds no local file to play.
		featureContainer.closeVideoAudioFeatures(this);
		
		try {
			String audioUrl = feature.getString("url");
			int editionId  = Integer.parseInt(AppConfiguration.currEditionId);
			String localUrl = Utility.getLocalPathForUrl(act.getBaseContext(), editionId, audioUrl);
		    // With no local path, the earlier player of this feature is not released and keeps
		    // whatever state it had.
		    if (localUrl != null && localUrl.compareTo("") != 0) {
		    	// A player from an earlier tap, playing or failed, is released first.
		    	pauseFeature();
		    	mediaPlayer=new MediaPlayer();
		    	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    	mediaPlayer.setDataSource(localUrl);
		    	// prepare() is synchronous, so the tap handler waits until the file is ready; if
		    	// it throws, start and logging are skipped and the unprepared player stays in the
		    	// field until the next pauseFeature releases it.
		    	mediaPlayer.prepare();
		    	mediaPlayer.start();
		    	logAnalytics();
		    }
		}
		catch(Exception e) { }
	}
	
	@Override
	public void pauseFeature() {
		// Clearing the field after release lets this be called repeatedly and before every new
		// player without touching a released object.
		if(mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
	}
}
