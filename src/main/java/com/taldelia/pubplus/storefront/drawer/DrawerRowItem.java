/*
 * Holds a title id and an icon as ints, set once in the constructor and only read afterward.
 */
package com.taldelia.pubplus.storefront.drawer;

public class DrawerRowItem {
	private int titleId;
	private int icon;

	public DrawerRowItem(int title, int icon) {
		this.titleId = title;
		this.icon = icon;
	}

	/**
	 * Returns the titleId field.
	 */
	public int getTitle() {
		return titleId;
	}

	public int getIcon() {
		return icon;
	}
}
