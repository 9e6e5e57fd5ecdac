/*
 * Download and purchase states of an issue, each with an int code that is saved in preferences.
 */
package com.taldelia.pubplus.storefront;

public enum IssueState {
	BUY(0), READY_TO_DOWNLOAD(1), DOWNLOADING(2), PAUSED(3), ARCHIVE(4), REVIEW(5);

	private final int value;

	IssueState(int _value) {
		this.value = _value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Turns a saved code back into a state; any code outside 0 to 5 gives null.
	 */
	public static IssueState fromInt(int _value) {
		switch (_value) {
		case   	0:
			return BUY;
			
		case        1:
			return READY_TO_DOWNLOAD;
			
		case        2:
			return DOWNLOADING;
			
		case        3:
			return PAUSED;
			
		case        4:
			return ARCHIVE;
			
		case        5:
			return REVIEW;
			
		default:
			return null;
		}
	}

}
