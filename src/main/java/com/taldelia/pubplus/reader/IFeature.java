/*
 * Start and stop calls that FeatureContainer forwards to every feature.
 */
package com.taldelia.pubplus.reader;

public interface IFeature {
	void playFeature();
	void pauseFeature();
}
