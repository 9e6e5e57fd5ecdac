/*
 * Receives an issue's download percentage and failure reports from IssueDownloader, called from
 * its worker threads.
 */
package com.taldelia.pubplus.storefront.download;

import java.util.Hashtable;

public interface IssueDownloadListener 
{
	public void onProgressUpdate(int issueId, int progress);
	public void onIssueDownloadFailed (int issueId);
	public void onUrlDownload (String url, String localPath, Hashtable<String, String> articleDataTable);
}
