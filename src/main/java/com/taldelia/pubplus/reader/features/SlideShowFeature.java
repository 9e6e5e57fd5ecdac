/*
 * Places an invisible tap area at "trigger"; tapping it opens a slideshow over the host container,
 * built from "location" and the "images" URLs. The slideshow is a ViewPager fed by
 * SlideshowAdapter, wrapped in a container that also holds a close button, and that button removes
 * the whole container. Each tap builds a new container and adapter, and playFeature and
 * pauseFeature have empty bodies, so the slideshow exists only between a tap and its close.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.BitmapLoadPool;
import com.taldelia.pubplus.BitmapLoader;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.reader.Bounds;
import com.taldelia.pubplus.reader.FeatureContainer;
import com.taldelia.pubplus.reader.IFeature;
import com.garnorex.autoweek.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideShowFeature implements IFeature, View.OnClickListener
{
    Activity act;
    JSONObject feature;
    RelativeLayout parent;

    public SlideShowFeature(Activity _act, JSONObject _feature, FeatureContainer featureContainer)
    {
        act = _act;
        feature = _feature;
        parent = featureContainer.getContainer();

        // Any failure here, such as a missing "trigger", leaves the feature with no tap area and
        // so no way to open the slideshow.
        try
        {
            String trigger = feature.getString("trigger");
            Bounds bnds = Bounds.parseRect(trigger);
            View btn = new View(act);

            RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(bnds.width, bnds.height);
            rLayout.topMargin = bnds.top;
            rLayout.leftMargin = bnds.left;
            btn.setLayoutParams(rLayout);
            btn.setOnClickListener(this);

            parent.addView(btn);

        }
        catch (Exception e) {}
    }

    /**
     * Lets a touched view keep the gesture. On each event it asks the parent chain not to
     * intercept, so an enclosing scroller can't take swipes between slides, and it lifts that
     * request on ACTION_UP. Returning false lets the view's own touch handling still run.
     */
    private void disableTouchTheft(View v)
    {
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_UP:
                        // allow parent to steal focus
                        v.getParent().requestDisallowInterceptTouchEvent(
                                false);
                        break;
                }
                return false;
            }
        });
    }


        private void addSlideShowControls(final ViewGroup slideShowContainer)
    {

        View slideShowHideBtn = new View(act);
        int height = Utility.getPixelValue(act, 40);
        int width  = Utility.getPixelValue(act, 40);
        RelativeLayout.LayoutParams rParamsBtn = new RelativeLayout.LayoutParams(width, height);

        // The close button sits in the container's top-right corner; it is added after the pager,
        // so it is drawn above it.
        rParamsBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rParamsBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        slideShowHideBtn.setBackground(act.getResources().getDrawable(R.drawable.close_slide));
        slideShowContainer.addView(slideShowHideBtn, rParamsBtn);
        slideShowHideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the container takes the pager and this button with it.
                parent.removeView(slideShowContainer);
            }
        });
    }


    @Override
    public void onClick(View v) {

        String locationStr ;
        try {
            // A missing "location" or "images" throws here, before anything is added to the host,
            // and the catch leaves the page unchanged.
            locationStr = feature.getString("location");
            Bounds slideshowLocation = Bounds.parseRect(locationStr);
            JSONArray images = feature.getJSONArray("images");

            RelativeLayout slideShowContainer = new RelativeLayout(act);
            ViewPager slidesPager = new ViewPager(act);
            RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(slideshowLocation.width, slideshowLocation.height);
            rLayout.topMargin = slideshowLocation.top;
            rLayout.leftMargin = slideshowLocation.left;
            slidesPager.setLayoutParams(rLayout);
            slideShowContainer.addView(slidesPager);
            parent.addView(slideShowContainer);

            disableTouchTheft(slidesPager);
            act.getActionBar().hide();

            SlideshowAdapter adapter = new SlideshowAdapter(act, images);
            slidesPager.setAdapter(adapter);

            addSlideShowControls(slideShowContainer);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Pages are built on demand from the image array, one position at a time.
     */
    private class SlideshowAdapter extends PagerAdapter
    {

        JSONArray imagesArr;
        Activity act;

        public SlideshowAdapter(Activity _act, JSONArray _imagesArr)
        {
            act = _act;
            imagesArr = _imagesArr;
        }

        /**
         * Creates a full-size view for one page, adds it to the pager and requests its bitmap. The
         * returned view is the page key that isViewFromObject and destroyItem compare against. If
         * the URL can't be read, null is returned and nothing is added.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            String slideImageUrl;

            View slide = null;
            try {
                slideImageUrl = imagesArr.getString(position);

                slide = new View(act);
                RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                container.addView(slide, contentLayoutParams);

                String localPath = Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId), slideImageUrl);
                BitmapLoader bgImageLoader = new BitmapLoader(act, localPath, slide, null);
                BitmapLoadPool.loadBitmap(bgImageLoader);

            } catch (JSONException e) { }

            return slide;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages the pager drops are removed, so only the pages it keeps hold views.
            container.removeView((View) object);
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return imagesArr.length();
        }
    }

    /**
     * The slideshow is driven only by taps on the trigger, so play has nothing to start.
     */
    @Override
    public void playFeature()
    {

    }

    @Override
    public void pauseFeature()
    {

    }
}
