/*
 * Actions the storefront can request for an issue, each naming it by numeric edition id.
 */
package com.taldelia.pubplus.storefront;

public interface IssueCommands 
{
	public void openIssue(int editionId);
	public void displayDetails(int editionId);
	public void startDownload(int editionId);
	public void stopDownload(int editionId);
	public void archiveIssue(int editionId);
}
