/*
 * Builds an image carousel from a JSON feature: a ViewFlipper with one empty slide per entry of
 * "images", placed at "location" in the host container, plus two invisible tap areas from
 * "trigger1" and "trigger2". The tap area further left steps back and the other steps forward,
 * wrapping at either end, and each step calls playFeature before flipping. playFeature keeps
 * bitmaps on the current slide and its index neighbours, while pauseFeature keeps only the current
 * one. currPos is the shared position that the click handlers move and both methods read.
 */
package com.taldelia.pubplus.reader.features;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.taldelia.pubplus.AppConfiguration;
import com.taldelia.pubplus.BitmapLoadPool;
import com.taldelia.pubplus.BitmapLoader;
import com.taldelia.pubplus.Utility;
import com.taldelia.pubplus.reader.Bounds;
import com.taldelia.pubplus.reader.FeatureContainer;
import com.taldelia.pubplus.reader.IFeature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollFeature implements IFeature
{

    RelativeLayout container;
    ViewFlipper flipper;

    JSONObject feature;
    Activity act;
    int currPage;
    JSONArray imageArr;
    RelativeLayout first;
    RelativeLayout contents;
    /**
     * Index of the slide the flipper shows; the click handlers keep it in step with showPrevious
     * and showNext.
     */
    int currPos;


    public ScrollFeature(Activity _act,  JSONObject _feature, FeatureContainer featureContainer)
    {
        this.feature = _feature;
        this.act = _act;
        this.currPage = 0;

        final RelativeLayout hostContainer   = featureContainer.getContainer();

        String trig1Str ;
        String trig2Str ;
        String locationStr;
        try
        {
            trig1Str = this.feature.getString("trigger1");
            trig2Str = this.feature.getString("trigger2");
            locationStr = this.feature.getString("location");
            imageArr    = this.feature.getJSONArray("images");
        } catch (JSONException e)
        {
            // If any of the four keys is missing, nothing is added to the host container and
            // flipper stays null, so playing and pausing do nothing.
            return;
        }

        Bounds trig1 = Bounds.parseRect(trig1Str);
        Bounds trig2 = Bounds.parseRect(trig2Str);
        Bounds location = Bounds.parseRect(locationStr);

        container = new RelativeLayout(act);
        // The carousel's bounds come from "location", measured in the host container's
        // coordinates.
        RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(location.width, location.height);
        rLayout.topMargin = location.top;
        rLayout.leftMargin = location.left;
        container.setLayoutParams(rLayout);

        hostContainer.addView(container);

        flipper = new ViewFlipper(act);
        container.addView(flipper);

        for (int i = 0; i < imageArr.length(); i++)
        {
            // Slides start without a background; loadImageAt attaches images to them later.
            RelativeLayout slide = createSlide(i, location);
            flipper.addView(slide);
        }

        currPos = 0;
        // Only the first slide's image is requested up front; the rest wait for playFeature.
        loadImageAt(currPos);

        final View leftBtn;
        final View rightBtn;

        // The trigger views are added to container after the flipper, so they sit above the slides
        // and receive the taps; their bounds are relative to container, not to the host.
        View v1 = createTrigger(trig1, container);
        View v2 = createTrigger(trig2, container);

        // The trigger further left becomes the back button; when both left edges are equal, trig2
        // becomes the back button.
        if (trig1.left < trig2.left)
        {
            leftBtn = v1;
            rightBtn = v2;
        }
        else
        {
            leftBtn = v2;
            rightBtn = v1;
        }

        // Both click handlers share these two animations and set them again before each flip.
        final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);

        final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(500);

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                currPos -- ;
                if (currPos < 0)
                    currPos = imageArr.length() - 1;

                // currPos changes before playFeature, so the images around the new slide are
                // requested before the flipper moves. With 4 slides at position 0, a back tap
                // wraps currPos to 3; slides 2 and 3 are loaded and 0 and 1 are cleared.
                playFeature();

                flipper.setInAnimation(fadeIn);
                flipper.setOutAnimation(fadeOut);
                flipper.showPrevious();

            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                currPos ++ ;
                if (currPos >= imageArr.length())
                    currPos = 0;

                playFeature();

                flipper.setInAnimation(fadeIn);
                flipper.setOutAnimation(fadeOut);
                flipper.showNext();
            }
        });
    }


    private RelativeLayout createSlide(int curPos, Bounds bnds)
    {
        RelativeLayout pnlPage = new RelativeLayout(act);
        RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(bnds.width, bnds.height);
        // The flipper shows one slide at a time in its own bounds, so every slide sits at its
        // origin.
        rLayout.leftMargin = 0;
        rLayout.topMargin = 0;
        pnlPage.setLayoutParams(rLayout);
        return pnlPage;
    }


    /**
     * Requests the bitmap for slide pos only while that slide has no background, so repeated calls
     * for a loaded slide do nothing. The path comes from the image URL and the current edition id;
     * if that entry can't be read, the slide stays empty.
     */
    private void loadImageAt(int pos)
    {
        View slide = flipper.getChildAt(pos);
        if (slide.getBackground() == null)
        {
            Utility.getSharedPrefForLocalPath(act);
            try {
                String url = imageArr.getString(pos);

                String localPath = Utility.getLocalPathForUrl(act, Integer.parseInt(AppConfiguration.currEditionId), url);
                BitmapLoader imgLoader = new BitmapLoader(act, localPath, slide, null);
                BitmapLoadPool.loadBitmap(imgLoader);
            } catch (JSONException e)
            {
                return;
            }
        }
    }

    /**
     * Clearing the background drops the slide's image, so the next loadImageAt for it fetches it
     * again.
     */
    private void unloadImageAt(int pos)
    {
        flipper.getChildAt(pos).setBackground(null);
    }


    @Override
    public void playFeature()
    {
        // Without its keys the feature made no flipper and has nothing to play.
        if (flipper == null)
            return;
        int nSlides = flipper.getChildCount();
        for (int i = 0; i < nSlides; i++)
        {
            // Distance is by index without wrap-around: with 5 slides at currPos 2, slides 1 to 3
            // are loaded and 0 and 4 are cleared.
            if (Math.abs(i - currPos) > 1)
                unloadImageAt(i);
            else
                loadImageAt(i);
        }
    }


    @Override
    public void pauseFeature()
    {
        if (flipper == null)
            return;
        int nSlides = flipper.getChildCount();
        for (int i = 0; i < nSlides; i++)
        {
            if (i == currPos)
                loadImageAt(i);
            else
                unloadImageAt(i);
        }
    }


    /**
     * Adds a plain view with the given bounds to holder and returns it; the caller attaches the
     * click listener.
     */
    private View createTrigger(Bounds triggerLocation, ViewGroup holder)
    {
        View trigger = new View(act);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(triggerLocation.width, triggerLocation.height);
        params.topMargin = triggerLocation.top;
        params.leftMargin = triggerLocation.left;
        trigger.setLayoutParams(params);
        holder.addView(trigger);

        return trigger;
    }

}
