package com.renvato.model;

/**
 * One row of the side menu: a title and an icon resource id.
 */
public class Item {

	private String mTitle;
	private int mIconRes;

	public Item(String title, int iconRes) {
		mTitle = title;
		mIconRes = iconRes;
	}

	public String getmTitle() {
		return mTitle;
	}

	public int getmIconRes() {
		return mIconRes;
	}
}
