/*
 * Lets Unity script code place a single banner ad over the activity's content and reports ad load
 * results back to Unity. The static entry points store their arguments on the singleton, then post
 * a message to a Handler. Each Handler is built in a field initializer, so it runs on the looper
 * of the thread that constructed the activity and does its view work there. initSmaato must come
 * first: until its handler has built the frame and banner, load requests do nothing. The listener
 * callbacks record that an ad has loaded, hide the frame unless a banner was requested, and send a
 * success or failure message to the Unity object SmaatoEventHandler.
 */
package com.fenvetec.unity.smaato;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.fenvetec.unity.MastACExtentionUnityActivity;
import com.smaato.soma.AdDownloader;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;
import com.unity3d.player.UnityPlayer;

public class MastSmaatoExtentionUnityActivity extends MastACExtentionUnityActivity  implements AdListenerInterface {

	
	/**
	 * Set in onCreate, and every static entry point dereferences it, so Unity must not call them
	 * before the activity has been created.
	 */
	public static MastSmaatoExtentionUnityActivity singleton = null;
	public static boolean flurryInited = false;
	
	private FrameLayout adFrame = null;
	private BannerView mBanner = null;
	
	private int pubId = 0;
	private int adSpaceId = 0;	
	/**
	 * Set on the first received ad and never cleared here, so later showBanner calls only reveal
	 * the frame and do not fetch again.
	 */
	private boolean smaatoBannerIsLoaded = false;	
	/**
	 * Pixel margins from the top-left corner, written by showBanner on the caller's thread and
	 * read by the handlers.
	 */
	private int x = 0;
	private int y = 0;
	private boolean bannerRequested = false;	// showBanner was called and hideBanner not since
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		singleton = this;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Static, so the session starts once while it lasts; onDestroy ends it and clears the flag, so a
		// recreated activity starts a new one.
		if (!flurryInited)
		{
			flurryInited = true;
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		 super.onDestroy();
		 FlurryAgent.onEndSession(this);
		 flurryInited = false;

	}


	public static void hideBanner ()
	{
		// The flag is cleared at once rather than in the handler, so an ad that arrives before the
		// hide message runs is also kept hidden.
		singleton.bannerRequested = false;
		singleton.hideBannerHandler.sendEmptyMessage(0);
	}
	
	public static void initSmaato(int _pubId, int _adSpaceId)
	{				
		singleton.pubId = _pubId;
		singleton.adSpaceId = _adSpaceId;
		singleton.initHandler.sendEmptyMessage(0);
	}
	
	public static void showBanner (int _x, int _y)
	{
		singleton.x = _x;
		singleton.y = _y;		
		singleton.bannerRequested = true;
		singleton.loadBannerHandler.sendEmptyMessage(0);
	}
	
	private Handler hideBannerHandler = new Handler (){		
		public void handleMessage(Message msg)
	 	{
			if(adFrame != null)
			{				
				 adFrame.setVisibility(View.GONE);
			}				
	 	}
	};	
	
	private Handler initHandler = new Handler (){		
	 public void handleMessage(Message msg)
	 {	
		android.util.Log.d ("AC Plugin native side", "++++> initHandler start"); 
		// The frame is laid over the existing content view with the margins as they stand at this
		// point, which are usually 0,0 unless showBanner ran first.
		adFrame = new FrameLayout(singleton);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);		
		lp.gravity = Gravity.TOP;
		lp.leftMargin = x;
		lp.topMargin = y;		
		adFrame.setLayoutParams(lp);
		singleton.addContentView(adFrame, lp);
		
		mBanner = new BannerView(singleton);
		 // 320x50 dp banner size converted to pixels
		 ViewGroup.LayoutParams bannerLP = new ViewGroup.LayoutParams(
						             (int)(320 * singleton.getResources().getDisplayMetrics().density + 0.5f),
						             (int)(50 * singleton.getResources().getDisplayMetrics().density + 0.5f));
		 // Adding 0.5 before the cast rounds to the nearest pixel: at density 2.625, 320 dp gives
		 // exactly 840 and 50 dp gives 131.25 + 0.5 = 131.75, which becomes 131.
		 mBanner.setLayoutParams(bannerLP);
		 mBanner.getAdSettings().setPublisherId(pubId);								
		 mBanner.getAdSettings().setAdspaceId(adSpaceId);
		 mBanner.setLocationUpdateEnabled(true);
		 mBanner.setAutoReloadEnabled(true);
		 mBanner.addAdListener(singleton);
		 
		 android.util.Log.d ("AC Plugin native side", "++++> try add mBanner"); 
		 adFrame.addView(mBanner);
		 // The frame stays hidden until loadBannerHandler makes it visible.
		 adFrame.setVisibility(View.GONE);
		 android.util.Log.d ("AC Plugin native side", "++++> end"); 
		 
		 // Resets the position to 0,0 and starts the first load right after setup, without asking
		 // for the banner to be shown.
		 x = 0;
		 y = 0;
		 loadBannerHandler.sendEmptyMessage(0);
	 }
	};
	
	private Handler loadBannerHandler = new Handler (){		
		 public void handleMessage(Message msg)
		 {						 
			 // The check is needed because mBanner is null until initHandler has run; a showBanner
			 // call made earlier only leaves its coordinates and flag behind.
			 if (mBanner != null)
			 {
				 Log.d("Smaato plugin", "-----> Smaato loadBannerHandler with x:" + x +", y: " + y);
				 FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);		
				 lp.gravity = Gravity.TOP;
				 lp.leftMargin = x;
				 lp.topMargin = y;		
				 // The layout params are replaced on every call, so the frame moves to the latest
				 // x,y.
				 adFrame.setLayoutParams(lp);
				 				 
				 // Both branches show the frame; only the not-yet-loaded case starts a fetch.
				 if (smaatoBannerIsLoaded)
				 {
					 adFrame.setVisibility(View.VISIBLE);					 
				 }
				 else
				 {
					 adFrame.setVisibility(View.VISIBLE);
					 mBanner.asyncLoadNewBanner();					
				 }
			 }
		}
	};		
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Auto reload is switched off in onPause and back on here, so the banner does not refresh
		// while the activity is in the background.
		if (mBanner != null)
			mBanner.setAutoReloadEnabled(true);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mBanner != null)
			mBanner.setAutoReloadEnabled(false);
	}

	public void onFailedToReceiveAd(AdDownloader sender, ErrorCode errorCode) {
		Log.d ("MastSmaato", "--> Failed to Recive ad");		
		UnityPlayer.UnitySendMessage("SmaatoEventHandler", "smaatoRecieveAdFailed", "");	
	}
	
	@Override
	public void onReceiveAd(AdDownloaderInterface sender,
			ReceivedBannerInterface newAd) {
		Log.d ("MastSmaato", "--> Recived ad successfull");
		smaatoBannerIsLoaded = true;
		
		// For example, initSmaato shows the frame at 0,0 for the first load and the ad arrives
		// with no request pending, so the frame is hidden. A later showBanner(10, 20) then moves
		// the frame and shows it without a new fetch.
		if(adFrame != null && !bannerRequested)
		{				
			 // The frame shown for the first load is hidden once an ad arrives, unless showBanner
			 // asked for it; a later showBanner call makes it visible.
			 adFrame.setVisibility(View.GONE);
		}		
		
		UnityPlayer.UnitySendMessage("SmaatoEventHandler", "smaatoRecieveAdSuccess", "");
	}
	

}
