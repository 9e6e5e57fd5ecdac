/*
 * FileDownloader reports each URL it tried to fetch here: with the local file path on success, or
 * with just the URL after every retry failed.
 */
package com.taldelia.pubplus.storefront.download;

public interface UrlDownloadListener 
{
	public void onUrlDownload(String url, String localFilePath);
	public void onUrlDownloadFailed(String url);
}
