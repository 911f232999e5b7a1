/*
 * An immutable title for one menu entry, set once when the entry is made.
 */
package com.telvetor.twitter.popup;

/**
 * One entry of a PopupActionDialog.
 */
public class ActionItem {

	private final String title;

	public ActionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
