/*
 * Wraps one twitter4j client in a lazily made, process-wide singleton. It gives the dialogs an
 * authorisation check, the full list of followed accounts and direct-message sending. Every call
 * goes through that one client, so all of them share its credentials.
 */
package com.telvetor.twitter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import twitter4j.PagableResponseList;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;

/**
 * The game's Twitter account over twitter4j. The credentials and the API address come from
 * twitter4j's own settings (twitter4j.properties or twitter4j.* system properties).
 */
public class Twitter {

	private static Twitter instance = null;

	private final twitter4j.Twitter twitter = new TwitterFactory().getInstance();

	/**
	 * synchronized makes sure that concurrent first calls still create only one instance.
	 */
	public static synchronized Twitter getTwitterInstance() {
		if (instance == null) {
			instance = new Twitter();
		}
		return instance;
	}

	public boolean isAuthorized() {
		return twitter.getAuthorization().isEnabled();
	}

	/** Screen names of everyone the account follows. */
	public List<String> getFriends() throws TwitterException {
		List<String> friends = new ArrayList<String>();
		// A cursor of -1 asks for the first page. Each page hands back the next cursor, and 0
		// means there are no more pages, so the loop collects every page in order.
		long cursor = -1;
		do {
			PagableResponseList<User> page = twitter.getFriendsList(twitter.getId(), cursor);
			for (User user : page) {
				friends.add(user.getScreenName());
			}
			cursor = page.getNextCursor();
		} while (cursor != 0);
		return friends;
	}

	public void sendDirectMessage(String user, String text) throws TwitterException {
		twitter.sendDirectMessage(user, text);
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onTwitterError(TwitterError e);
	}
}
