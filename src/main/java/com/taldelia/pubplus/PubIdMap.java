package com.taldelia.pubplus;

// Map definitions for publication IDs

public class PubIdMap {
	/**
	 * AppConfiguration.kPubId selects one of these, which also names the cache folder.
	 */
	static final int JET_PUB_ID = 121; 
	static final int PORSCHE_PUB_ID = 129;
}
