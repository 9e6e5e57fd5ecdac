/*
 * Video player for a page feature: an invisible tap area from "trigger" logs an analytics event
 * and starts the video named by "url". The video plays either in FullscreenVideoActivity or in an
 * inline VideoView at "location". Flags read once in the constructor control looping, autoplay and
 * fullscreen. Before playing, featureContainer is asked to close other video and audio features;
 * pauseFeature stops and removes the inline view, and playFeature builds it again on autoplay.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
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

public class VideoFeature implements IFeature
{
    JSONObject feature;
    Activity act;
    RelativeLayout parent;
    VideoView video;
    FeatureContainer featureContainer;
    View hider;

    Boolean isRepeat;
    Boolean autoPlay;
    Boolean fullScreen;

    public VideoFeature(Activity _act, JSONObject _feature, FeatureContainer _featureContainer)
    {
        act = _act;
        feature = _feature;
        featureContainer = _featureContainer;
        parent = featureContainer.getContainer();
        isRepeat = false;
        autoPlay = false;
        video = null;
        fullScreen = false;

        try {
            // optString gives "" for a missing key, so each flag is true only for the exact text
            // "YES", "true" or "fullscreen" and otherwise stays false.
            isRepeat = feature.optString("isVideoRepeat").compareTo("YES") == 0;
            autoPlay = feature.optString("autoplay").compareTo("true") == 0;

            String style = feature.optString("style");
            if (style.length() > 0)
            {
                if (style.compareTo("fullscreen") == 0)
                    fullScreen = true;
            }

            // Without "trigger" the catch skips the tap area, but the flags above are already set,
            // so autoplay still works.
            String triggerStr = feature.getString("trigger");
            Bounds triggerBounds = Bounds.parseRect(triggerStr);
            View trigger = new View(act);
            RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(triggerBounds.width, triggerBounds.height);
            rLayout.topMargin = triggerBounds.top;
            rLayout.leftMargin = triggerBounds.left;
            trigger.setLayoutParams(rLayout);
            trigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAnalytics();
                    playVideo();
                }
            });

            parent.addView(trigger);
        }
        catch (JSONException e)
        {

        }
    }

    private void logAnalytics()
    {
        Map<String, String> data  = ReadHistory.getInstance().getCurrentPageDetailsForAnalytics();
        String url = feature.optString("url");
        data.put(AnalyticsKeys.URL, url);
        AnalyticsEngine.getInstance(act).tagEvent(AnalyticsTags.VIDEO_PLAYED, data);
    }

    private void playVideo()
    {
        // Other video and audio features are closed first; then the player is created or reused,
        // and only after that is the path set.
        featureContainer.closeVideoAudioFeatures(this);
        createVideoPlayer();

        try {
            String videoLocation = feature.getString("url");

            int editionId = Integer.parseInt(AppConfiguration.currEditionId);
            String videoLocalUrl = Utility.getLocalPathForUrl(act.getBaseContext(), editionId, videoLocation);

            // If the local path can't be resolved, the method ends here, before any listener is
            // attached.
            if (videoLocalUrl == null || videoLocalUrl.compareTo("") == 0)
                return;

            // In fullscreen mode, or inline without "location", no VideoView exists, so this call
            // throws and the catch ends the method.
            video.setVideoPath(videoLocalUrl);
            video.start();

        } catch (Exception e)
        {
            return;
        }

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Tapping the inline video switches between pause and play.
                if (video.isPlaying())
                    video.pause();
                else
                    video.start();
            }
        });

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is applied once the player reports it is prepared, using the isRepeat
                // flag from the constructor.
                mp.setLooping(isRepeat);
            }
        });
    }

    /**
     * Fullscreen mode hands the resolved local path to FullscreenVideoActivity and leaves video
     * null. Inline mode builds a VideoView at "location" only if none exists, so repeated taps
     * reuse the same view.
     */
    private void createVideoPlayer()
    {
        if (fullScreen)
        {
            String videoLocation = feature.optString("url");

            if (videoLocation != null && !videoLocation.isEmpty())
            {
                int editionId = Integer.parseInt(AppConfiguration.currEditionId);
                String videoLocalUrl = Utility.getLocalPathForUrl(act.getBaseContext(), editionId, videoLocation);
                if (videoLocalUrl != null && videoLocalUrl.compareTo("") != 0)
                    FullscreenVideoActivity.showVideo(act, videoLocalUrl);
            }
        }
        else
        {
            String videoLocation = feature.optString("location");
            if (!videoLocation.isEmpty() && video == null) {
                video = new VideoView(act);

                Bounds videoLocationBounds = Bounds.parseRect(videoLocation);
                RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(videoLocationBounds.width, videoLocationBounds.height);
                rLayout.topMargin = videoLocationBounds.top;
                rLayout.leftMargin = videoLocationBounds.left;
                parent.addView(video, rLayout);
            }
        }
    }

    @Override
    public void playFeature()
    {
        // Only autoplay features start on play, and this path logs no analytics; other features
        // wait for the trigger tap.
        if (autoPlay)
        {
            playVideo();
            if (video != null)
                video.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void pauseFeature()
    {
        if (video != null)
        {
            video.stopPlayback();
            parent.removeView(video);
            // Clearing the field lets the next play build a new VideoView.
            video = null;
        }
    }

}
