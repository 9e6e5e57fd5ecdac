/*
 * Callback that receives the parsed result.buckets issue array from StoreFrontDownloader, on its
 * background thread.
 */
package com.taldelia.pubplus.storefront.download;

import org.json.JSONArray;

public interface IStoreDownloadListener
{
	public void onIssueListDownload (JSONArray issueList);
}
