/*
 * Builds a page's interactive features from its JSON feature list and drives them as a group.
 * loadFeatures maps each entry's "type" string to a feature class, constructs the feature with the
 * activity, its JSON and this container, and appends it to mFeatures. Features can reach the
 * parent layout, and close or pause their siblings, through the container. playFeatures and
 * pauseFeatures forward to every feature in list order. PageView clears mFeatures directly when it
 * unloads, so the next loadFeatures starts from an empty list.
 */
package com.taldelia.pubplus.reader;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.taldelia.pubplus.reader.features.AudioFeature;
import com.taldelia.pubplus.reader.features.DrawFeature;
import com.taldelia.pubplus.reader.features.HyperlinkFeature;
import com.taldelia.pubplus.reader.features.JumpFeature;
import com.taldelia.pubplus.reader.features.MergedPano;
import com.taldelia.pubplus.reader.features.Panorama;
import com.taldelia.pubplus.reader.features.ScrollFeature;
import com.taldelia.pubplus.reader.features.ScrubPanoFeature;
import com.taldelia.pubplus.reader.features.SlideShowFeature;
import com.taldelia.pubplus.reader.features.VideoFeature;
import com.taldelia.pubplus.reader.features.WebOverScreenFeature;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureContainer {
	Activity act;
	/**
	 * Features in creation order. loadFeatures only appends, so loading the same list twice
	 * without clearing duplicates every feature.
	 */
	ArrayList<IFeature> mFeatures = new ArrayList<IFeature>();
	/**
	 * Layout the features belong to; PageView passes itself.
	 */
	RelativeLayout featureParent;
	
	public FeatureContainer(Activity _act, RelativeLayout _featureParent) {
		
		act = _act;
		featureParent = _featureParent;
	}
	
	/**
	 * Features receive this container and get their layout through it.
	 */
	public RelativeLayout getContainer() {
		return featureParent;
	}
	
	private void addDrawFeature(JSONObject feature) {
		DrawFeature draw = new DrawFeature(act, feature, this);
		mFeatures.add(draw);
	}
	
	private void addJumpFeature(JSONObject feature) {
		JumpFeature jump = new JumpFeature(act, feature, this);
		mFeatures.add(jump);
	}
	
	public void addScrollFeature(JSONObject feature) {
		ScrollFeature scroller = new ScrollFeature(act, feature, this);
		mFeatures.add(scroller);
	}
	
	public void addVideoFeature(JSONObject feature) {
		VideoFeature video = new VideoFeature(act, feature, this);
		mFeatures.add(video);
	}
	
	public void addAudioFeature(JSONObject feature) {
		AudioFeature audio = new AudioFeature(act, feature, this);
		mFeatures.add(audio);
	}
	
	public void addHyperlinkFeature(JSONObject feature) {
		HyperlinkFeature hyperlink = new HyperlinkFeature(act, feature, this);
		mFeatures.add(hyperlink);
	}
	
	public void addPanoramaFeature(JSONObject feature) {
		Panorama pano = new Panorama(act, feature, this);
		mFeatures.add(pano);
	}
	
	public void addWebOverScreenFeature(JSONObject feature) {
		WebOverScreenFeature webOverScreen = new WebOverScreenFeature(act, feature, this);
		mFeatures.add(webOverScreen);
	}
	
	public void addSlideshowFeature(JSONObject feature) {
		SlideShowFeature slideshow = new SlideShowFeature(act, feature, this);
		mFeatures.add(slideshow);
	}
	
	public void addMergedPanoFeature(JSONObject feature) {
		MergedPano mergedPano = new MergedPano(act, feature, this);
		mFeatures.add(mergedPano);
	}
	
	public void addScrubPano(JSONObject feature) {
		ScrubPanoFeature scrubPano = new ScrubPanoFeature(act, feature, this);
		mFeatures.add(scrubPano);
	}
	
	/**
	 * Each entry is handled on its own. An entry that is not an object, or has no "type", throws
	 * JSONException and is skipped. An unknown type is logged and skipped. One bad entry never
	 * stops the rest.
	 */
	public void loadFeatures(JSONArray featureList) {
		for ( int i = 0; i < featureList.length(); i++ ) {
			JSONObject feature;
			try {
				feature = featureList.getJSONObject(i);
				String featureType = feature.getString("type");
				// compareTo returning 0 means an exact, case-sensitive match with the type string
				// in the data.
				if ( featureType.compareTo("jump") == 0 ) {
					addJumpFeature(feature);
					
				} else if ( featureType.compareTo("draw") == 0 ) {
					addDrawFeature(feature);
					
				} else if ( featureType.compareTo("video") == 0 ) {
					addVideoFeature(feature);
					
				} else if ( featureType.compareTo("audio") == 0 ) {
					addAudioFeature(feature);
					
				} else if ( featureType.compareTo("scroll") == 0 ) {
					addScrollFeature(feature);
					
				} else if ( featureType.compareTo("slideshow") == 0 ) {
					addSlideshowFeature(feature);
					
				} else if ( featureType.compareTo("imageHyperLink") == 0 ) {
					addHyperlinkFeature(feature);
					
				} else if ( featureType.compareTo("panaroma") == 0 ) {
					addPanoramaFeature(feature);
					
				} else if ( featureType.compareTo("WebOverScreen") == 0 ) {
					addWebOverScreenFeature(feature);
					
				} else if ( featureType.compareTo("RelativepanoNew") == 0 ) {
					addMergedPanoFeature(feature);
					
				} else if ( featureType.compareTo("panoramaevent_automation") == 0 ) {
					addScrubPano(feature);
					
				} else {
					// Unknown types go to the info log under the "unsupported feature" tag, with
					// the type as the message.
					Log.i("unsupported feature", featureType);
				}
				
			} catch (JSONException e) {
			}
		}
	}
	
	public void playFeatures() {
		for ( int i = 0; i < mFeatures.size(); i++ ) {
			IFeature feature = mFeatures.get(i);
			feature.playFeature();
		}
	}
	
	public void pauseFeatures() {
		for ( int i = 0; i < mFeatures.size(); i++ ) {
			IFeature feature = mFeatures.get(i);
			feature.pauseFeature();
		}
	}
	
	/**
	 * Closes every DrawFeature except currFeature, compared by reference. Passing null closes all
	 * of them.
	 */
	public void closeDrawFeatures(IFeature currFeature) {
		for ( int i = 0; i < mFeatures.size(); i++ ) {
			IFeature feature = mFeatures.get(i);
			if ( feature != currFeature ) {
				if ( feature instanceof DrawFeature ) {
					DrawFeature draw = (DrawFeature)feature;
					draw.close();
				}
			}
		}
	}
	
	/**
	 * Pauses every VideoFeature and AudioFeature except currFeature and leaves other kinds of
	 * feature alone. Passing null pauses all of them.
	 */
	public void closeVideoAudioFeatures(IFeature currFeature) {
		for ( int i = 0; i < mFeatures.size(); i++ ) {
			IFeature feature = mFeatures.get(i);
			if ( feature != currFeature ) {
				if ( feature instanceof VideoFeature ) {
					VideoFeature video = (VideoFeature)feature;
					video.pauseFeature();
					
				} else if ( feature instanceof AudioFeature ) {
					AudioFeature audio = (AudioFeature)feature;
					audio.pauseFeature();
				}
			}
		}
	}
}
