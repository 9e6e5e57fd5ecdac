/*
 * Moves the reader to an article's page; ReadHistory.goBack calls this.
 */
package com.taldelia.pubplus.reader;

public interface INavigationCommands {
	void jumpTo(int articleIndex, int pageIndex);
}
