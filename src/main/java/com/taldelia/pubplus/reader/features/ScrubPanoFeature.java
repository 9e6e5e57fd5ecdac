/*
 * Scrubbable panorama: a horizontally scrolling strip at "location" with an optional background
 * "image", plus an optional frame sequence in "eventsTrigger" shown one at a time in a separate
 * frame view. The scroll listener maps the offset to a frame index and sends that frame's bitmap
 * to frame. It also preloads the neighbouring frames through one shared LruCache and logs which
 * quarter of the sequence was reached. playFeature creates frame and preloads the first frames, so
 * scrolling before it has no frame to fill; pauseFeature empties the cache and clears frame.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.View;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.AnalyticsEngine;
import com.taldelia.pubplus.AnalyticsKeys;
import com.taldelia.pubplus.AnalyticsTags;
import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.BitmapLoadPool;
import com.taldelia.pubplus.BitmapLoader;
import com.taldelia.pubplus.SerialExecutor;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.reader.Bounds;
import com.taldelia.pubplus.reader.FeatureContainer;
import com.taldelia.pubplus.reader.IFeature;
import com.taldelia.pubplus.reader.ReadHistory;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrubPanoFeature implements IFeature, HorizontalScrollViewListener
{
    JSONObject feature;
    Activity act;
    RelativeLayout parent;
    FeatureContainer featureContainer;

    RelativeLayout rootContainer;
    ObservableHorizontalScrollView scroller;

    View frame;
    /**
     * Under LruCache's default sizing this counts entries, so at most 10 drawables are kept, the
     * same number playFeature preloads.
     */
    LruCache<String, BitmapDrawable> drawableCache = new LruCache<String, BitmapDrawable>(10);

    Future<Boolean> currLoadingThread;

    /**
     * Quarter labels already reported. Each of the four analytics events fires at most once per
     * feature instance, and pauseFeature does not reset this.
     */
    Map<String, Boolean> visited = new Hashtable<String, Boolean>();

    public ScrubPanoFeature(Activity _act, JSONObject _feature, FeatureContainer _featureContainer)
    {
        act = _act;
        feature = _feature;
        featureContainer = _featureContainer;

        parent = featureContainer.getContainer();

        rootContainer = new RelativeLayout(act);

        String locStr;
        try {
            locStr = feature.getString("location");
        } catch (JSONException e) {
            // Without "location" no scroller is made and nothing is added to the host.
            return;
        }
        Bounds location = Bounds.parseRect(locStr);

        RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(location.width, location.height);
        rLayout.topMargin = location.top;
        rLayout.leftMargin = location.left;

        scroller = new ObservableHorizontalScrollView(act);
        scroller.setLayoutParams(rLayout);
        scroller.setScrollViewListener(this);
        scroller.setHorizontalScrollBarEnabled(false);


        rootContainer = new RelativeLayout(act);
        RelativeLayout.LayoutParams rMatchParent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The root fills the host, so frame, added to it in playFeature, is placed in host
        // coordinates rather than scroller coordinates.
        parent.addView(rootContainer, rMatchParent);
        rootContainer.addView(scroller);

        RelativeLayout contentView = new RelativeLayout(act);

        {
            // The content is a fixed 2000 wide, so the scroll range is 2000 minus the scroller's
            // width.
            RelativeLayout.LayoutParams rLayout2 = new RelativeLayout.LayoutParams(2000, RelativeLayout.LayoutParams.MATCH_PARENT);
            rLayout2.topMargin = 0;
            rLayout2.leftMargin = 0;
            scroller.addView(contentView, rLayout2);
        }

        String imgUrl = null;
        try {
            imgUrl = feature.getString("image");
        } catch (JSONException e) {}

        // "image" is optional; without it the strip scrolls with no background.
        if (imgUrl != null)
        {
            String localPath = Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId), imgUrl);
            BitmapLoader imageLoader = new BitmapLoader(act, localPath, contentView, null);
            BitmapLoadPool.loadBitmap(imageLoader);
        }
    }

    @Override
    public void playFeature()
    {
        JSONArray eventsTrigger = feature.optJSONArray("eventsTrigger");
        if (eventsTrigger != null)
        {
            // Preloads the first ten frames. The loop stops at the first entry that is missing or
            // lacks "image" or "location", so a shorter list ends it early.
            int nPreLoadImages = 10;
            for (int i = 0; i < nPreLoadImages; i++)
            {
                String imgUrl;
                String locStr;
                try {
                    JSONObject triggerNode = eventsTrigger.getJSONObject(i);
                    imgUrl = triggerNode.getString("image");
                    locStr = triggerNode.getString("location");
                }
                catch (JSONException e) {
                    return;
                }

                // Entry 0 gives the frame its bounds, and its bitmap is loaded straight into
                // frame; later entries are loaded with a null target and the shared cache.
                if (i == 0) {
                    frame = new View(act);
                    Bounds location = Bounds.parseRect(locStr);
                    RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(location.width, location.height);
                    rLayout.topMargin = location.top;
                    rLayout.leftMargin = location.left;
                    rootContainer.addView(frame, rLayout);
                }

                String localPath = Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId), imgUrl);

                View toFill = null;
                if (i == 0)
                    toFill = frame;

                BitmapLoader imageLoader = new BitmapLoader(act, localPath, toFill, null);
                imageLoader.setCache(drawableCache);
                SerialExecutor.loadBitmap(imageLoader);
            }
        }
    }

    @Override
    public void pauseFeature()
    {
        drawableCache.evictAll();
        // frame is set only by playFeature, and only when "eventsTrigger" has a readable first
        // entry; a page that was loaded but never played has none.
        if (frame != null) {
            frame.setBackground(null);
        }
    }

    /**
     * Turns a 0–100 percent into a quarter label. 25 itself stays in "0-25" because that branch
     * needs more than 25, while 50 and 75 each open the next bucket. With 20 frames at index 10
     * the percent is 50, so "50-75" is tagged once with the current page details.
     */
    private void logAnalytics(int percent)
    {
        String section = "0-25";
        if (percent > 25 && percent < 50)
            section = "25-50";
        else if (percent >= 50 && percent < 75)
            section = "50-75";
        else if (percent >= 75 && percent <= 100)
            section = "75-100";

        if (!visited.containsKey(section))
        {
            visited.put(section, true);
            Map<String, String> data = ReadHistory.getInstance().getCurrentPageDetailsForAnalytics();
            data.put(AnalyticsKeys.SECTION, section);
            AnalyticsEngine.getInstance(act).tagEvent(AnalyticsTags.BEAUTY_OF_THE_WEEK, data);
        }
    }

    @Override
    public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy)
    {
        JSONArray eventsTrigger = feature.optJSONArray("eventsTrigger");
        if (eventsTrigger != null)
        {
            // Map the scroll offset to the frame to show, preloading the frames around it. The
            // content scrolls past 1000 when the view is narrower, and there it stays on the last.
            int i = Math.min((int) (x / 1000.0 * eventsTrigger.length()), eventsTrigger.length() - 1);
            // The window runs from i-4 to i+4, nine frames, and skips indices outside the list;
            // only frame i is drawn into frame, and the rest get a null target.
            final int PRELOAD_SIZE = 5;
            for (int k = i - PRELOAD_SIZE + 1; k < i + PRELOAD_SIZE; k++)
            {
                if (k < 0 || k >= eventsTrigger.length())
                    continue;

                String imgUrl;
                try {
                    JSONObject triggerNode = eventsTrigger.getJSONObject(k);
                    imgUrl = triggerNode.getString("image");
                }
                catch (JSONException e) {
                    continue;
                }
                String localPath = Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId), imgUrl);

                View toFill = null;
                if (k == i)
                    toFill = frame;

                BitmapLoader imageLoader = new BitmapLoader(act, localPath, toFill, null);
                imageLoader.setCache(drawableCache);
                SerialExecutor.loadBitmap(imageLoader);

                // The percent comes from the integer index, so it stays below 100: with 20 frames,
                // the last index 19 gives 95.
                logAnalytics( (i * 100) / eventsTrigger.length());
            }
        }
    }

}
