/*
 * Builds the post dialog's view, wires its two buttons and starts a background load of the
 * account's friends as soon as the view is made. When the load ends on the UI thread, it fills a
 * fresh popup menu with one item per friend, routes item clicks to selectFriend and then calls
 * checkFriends. Sending hands postTweet to a new thread and closes the dialog at once. Until a
 * load succeeds, the add-user button does nothing, because the menu is still null.
 */
package com.telvetor.twitter;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvilin.goldenninja.R;
import com.telvetor.twitter.popup.PopupActionDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with a text field, a button that opens the friends menu and a send button. The friends are
 * loaded from Twitter when it opens; what picking a friend and posting do is the subclass's.
 */
public abstract class TwitterPostDialog extends DialogFragment {

	protected Twitter.DialogListener mListener;
	protected PopupActionDialog addUserMenu = null;
	/**
	 * Filled in the same order as the menu items, so after one load a menu position also indexes
	 * this list.
	 */
	protected final ArrayList<FriendActionItem> friendsList = new ArrayList<FriendActionItem>();
	private EditText postText;

	public TwitterPostDialog(Twitter.DialogListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.twitter_post_dialog, container, false);
		postText = (EditText) view.findViewById(R.id.post_text);
		view.findViewById(R.id.add_user).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addUserMenu != null) {
					addUserMenu.show();
				}
			}
		});
		view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTweet(v);
			}
		});
		// A new friends load starts every time the view is created.
		new friendsTask().execute();
		return view;
	}

	protected EditText getPostText() {
		return postText;
	}

	protected boolean checkTwitter() {
		if (Twitter.getTwitterInstance().isAuthorized()) {
			return true;
		}
		Toast.makeText(getActivity(), "Not signed in to Twitter", Toast.LENGTH_SHORT).show();
		return false;
	}

	/** Posts off the UI thread and closes the dialog. */
	protected void sendTweet(final View v) {
		// The activity is captured here on the UI thread before dismiss. After dismiss the
		// fragment is detached and getActivity may return null.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				postTweet(v, activity);
			}
		}).start();
		// dismiss runs right after start and does not wait for postTweet to finish.
		dismiss();
	}

	protected abstract void selectFriend(PopupActionDialog source, int pos);

	/** Called once the friends are loaded. */
	protected abstract void checkFriends();

	/** Runs off the UI thread. */
	protected abstract void postTweet(View view, Activity activity);

	private class friendsTask extends AsyncTask<String, String, List<String>> {
		/**
		 * Any exception becomes null after its stack trace is printed.
		 */
		protected List<String> doInBackground(String... str) {
			try {
				return Twitter.getTwitterInstance().getFriends();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		protected void onPostExecute(List<String> friends) {
			// A failed load, or an activity that is already gone, leaves addUserMenu null. The
			// add-user button then stays inert and checkFriends is never called.
			if (friends == null || getActivity() == null) {
				return;
			}
			addUserMenu = new PopupActionDialog(getActivity());
			for (String user : friends) {
				FriendActionItem f = new FriendActionItem(user);
				friendsList.add(f);
				addUserMenu.addActionItem(f);
			}
			addUserMenu.setOnActionItemClickListener(new PopupActionDialog.OnActionItemClickListener() {
				@Override
				public void onItemClick(PopupActionDialog source, int pos) {
					selectFriend(source, pos);
				}
			});
			checkFriends();
		}
	}
}
