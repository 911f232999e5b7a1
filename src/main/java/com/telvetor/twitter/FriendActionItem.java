/*
 * Ties a friend's screen name, which is also the menu title, to a pick flag that starts false.
 */
package com.telvetor.twitter;

import com.telvetor.twitter.popup.ActionItem;

/**
 * A friend in the friends menu, and whether the user picked it.
 */
public class FriendActionItem extends ActionItem {

	String user;
	boolean selected = false;

	public FriendActionItem(String user) {
		super(user);
		this.user = user;
	}
}
