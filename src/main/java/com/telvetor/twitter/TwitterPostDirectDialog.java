/*
 * Sends the entered text as a direct message to each friend picked in the popup list instead of
 * posting it. Tapping a row toggles that friend's selected flag and recolours the row. sendTweet
 * goes on only when at least one friend is selected. postTweet messages each selected friend and
 * reports any failed recipients through the dialog listener.
 */
package com.telvetor.twitter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvilin.goldenninja.R;
import com.telvetor.twitter.popup.PopupActionDialog;

import java.util.ArrayList;

import twitter4j.TwitterException;

public class TwitterPostDirectDialog extends TwitterPostDialog {
	
	public TwitterPostDirectDialog(Twitter.DialogListener listener) {
		super(listener);
	}
	
	@Override
	protected void selectFriend(PopupActionDialog source, int pos){
		View view = source.getActionItemView(pos);
		FriendActionItem f = (FriendActionItem) source.getActionItem(pos);
		// The selection lives on the FriendActionItem, and postTweet reads it from there; the text
		// colours only mirror it.
		f.selected = !f.selected;	
		TextView tv = (TextView) view.findViewById(R.id.tv_title);
		TextView stv = (TextView) view.findViewById(R.id.of_icon);
		if (f.selected){
			tv.setTextColor(Color.rgb(143, 170, 251));
			stv.setTextColor(Color.rgb(143, 170, 251));
		}else{
			tv.setTextColor(Color.rgb(31, 31, 31));
			stv.setTextColor(Color.rgb(65, 65, 65));
		}
	}
		
	@Override
	protected void checkFriends(){	
		
	}
	
	@Override
	protected void sendTweet(View v){
		if (checkTwitter()){
			// A null menu or an empty list both lead to the "No friends selected" toast.
			if (addUserMenu != null && friendsList.size() > 0){
				int counter = 0;
				for (FriendActionItem f : friendsList) {
					if (f.selected){
						counter++;
					}
				}			
				if (counter>0){
					super.sendTweet(v);
				}else{
					Toast.makeText(getActivity(), "Friends Loaded but no one selected", 2000).show();
				}
			}else{
				Toast.makeText(getActivity(), "No friends selected", 2000).show();
			}
		}
	}
	
	@Override
	protected void postTweet(View view, Activity activity){		
		Twitter twitter = Twitter.getTwitterInstance();
		ArrayList<String> errors = new ArrayList<String>();
		for (FriendActionItem f : friendsList) {
			if (f.selected){
				try {
					twitter.sendDirectMessage(f.user , getPostText().getText().toString());
				} catch (TwitterException e) {
					errors.add(f.user);
				}
			}			
		}
		
		if (mListener != null) {
            Bundle values = new Bundle();
            // For example, if a, b and c are selected and only b fails, a and c still get the
            // message and onTwitterError receives USERS = [b]. onComplete is called, with an empty
            // Bundle, only when every send succeeded.
            if (errors.isEmpty()){
            	mListener.onComplete(values);
            }else{
            	 values.putStringArrayList("USERS", errors);
                 mListener.onTwitterError(new TwitterError("There was an error during the direct message to some user. Please check the exception values.", values));
            }           
        }
	}
	
}
