/*
 * Receives the raw magazine metadata text once MagazineMetadataDownloader has written it to the
 * cache.
 */
package com.taldelia.pubplus.storefront.download;

public interface MagazineMetadataDownloadListener 
{
	public void onMetadataDownload (String metadata);
}
