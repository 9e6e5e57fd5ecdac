/*
 * Callback through which an Issue reports which of its data changed.
 */
package com.taldelia.pubplus.storefront;

public interface IssueListener {

	public void onIssueDataChange(Issue updated, int whatChanged);

}
