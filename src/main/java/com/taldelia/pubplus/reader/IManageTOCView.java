/*
 * Shows or removes the table of contents view.
 */
package com.taldelia.pubplus.reader;

public interface IManageTOCView {
	void showTOCView();
	void removeTOCView();
}
