/*
 * Bridges static calls from a Unity game to one MobileConnect SDK instance, which handles
 * connection, token (coin) balance and banner ads. Most static entry points post an empty or
 * one-argument message to a per-action Handler, so the SDK and view work runs on the looper that
 * created the activity rather than on the caller's thread. onCreate must run before any static
 * method, because they all dereference singleton, and init must run before the SDK-backed calls.
 * SDK status callbacks update the connection and banner flags and forward each event name to the
 * Unity object "ACEventHandler". The banner path is: loadBanner, then the load-success event sets
 * imgIsLoaded, then appearBanner adds a Banner view to an overlay frame.
 */
package com.fenvetec.unity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvilin.circles.MobileConnect;
import com.jalvilin.circles.view.Banner;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MastACExtentionUnityActivity extends UnityPlayerActivity implements MobileConnect.Listener
{
    public static final boolean pluginMode = true;

    /**
     * Set in onCreate; every static method reads it, so calling one before onCreate throws
     * NullPointerException.
     */
    public static MastACExtentionUnityActivity singleton = null;

    /**
     * Static so the credentials survive activity recreation; onCreate re-runs init once
     * init(String, String) has stored an id that is not empty.
     */
    private static String AppId = "";
    private static String SecretKey = "";

    /**
     * Incremented on each successful banner load and never reset in this class.
     */
    public static int showBannerCounter = 0;
    /**
     * Static flag set by init(); the load and appear handlers do nothing until it is true.
     */
    public static boolean initFinished = false;
    /**
     * One-way switch: only ever set to true, after which load and appear requests are ignored.
     */
    public static boolean adDisabled = false;

    FrameLayout bannerFrame = null;
    Banner mBanner = null;
    private MobileConnect mc = null;

    private boolean pendingBanner = false;  // a banner load is in progress

    /**
     * connectionPending is true from connect() until a tokens-success or connection-failed status,
     * and blocks a second connect() in that window.
     */
    private boolean connected = false;
    private boolean connectionPending = false;
    /**
     * True only between a successful load and the next closeBanner or load start; appearBanner
     * requires it.
     */
    private boolean imgIsLoaded = false;

    private boolean showBannerOnResume = true;

    /**
     * Handlers built with no Looper argument bind to the thread constructing the activity, so each
     * handleMessage below runs there.
     */
    private Handler initHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            init();
        }
    };

    private Handler closeBannerHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            closeBanner();
        }
    };

    private Handler loadBannerHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // load only after init, while banners are enabled and when no other load is pending
            if (initFinished && !pendingBanner && !adDisabled)
            {
                // Set before the SDK call so a second request during the load is dropped; cleared
                // by either banner load status.
                pendingBanner = true;
                // Cleared so an appear request during the load cannot show the previous image.
                imgIsLoaded = false;
                mc.loadBanner();
            }
        }
    };

    private Handler appearBannerHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Shows the banner only after a successful load, while banners are enabled and no other
            // load is running.
            if (initFinished && !pendingBanner && imgIsLoaded && !adDisabled) {
                showBanner();
            }
        }
    };

    private Handler addTokensHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            // arg1 carries the count packed by addCoins; minusCoins uses the same scheme.
            mc.tokensPlus(msg.arg1);
        }
        };

    private Handler minusTokensHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            mc.tokensMinus(msg.arg1);
        }
    };

    boolean firstSuc = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("activity", "GOLDEN_init");
        // Must be set before init, which hands singleton to the SDK as context and listener.
        singleton = this;
        // On first launch AppId is still empty, so init waits for the static init call.
        if (!AppId.equals(""))
            init();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    void init()
    {
        // Each call repeats MobileConnect.init and addListener with the current credentials.
        mc = MobileConnect.init(AppId, SecretKey, singleton);
        mc.addListener(singleton);
        initFinished = true;
        Log.d("activity","GOLDEN_resume3: "+initFinished);
        // If an earlier connect is still unanswered, no second one is started; the earlier result
        // still arrives through onStatusChange.
        if (!connectionPending)
        {
            connectionPending = true;
            connected = false;
            mc.connect();
        }
     }

    public static void init(String _id, String _key)
    {
        AppId = _id;
        SecretKey = _key;

        // Credentials are stored synchronously, but the SDK setup runs later when the handler
        // processes the message.
        singleton.initHandler.sendEmptyMessage(0);
    }

    public static void hideBanner()
    {
        // Closing goes through the handler, unlike the flag write just above.
        singleton.showBannerOnResume = false;
        singleton.closeBannerHandler.sendEmptyMessage(0);
    }

    public static void loadBanner()
    {
       singleton.loadBannerHandler.sendEmptyMessage(0);
    }

    public static void appearBanner()
    {
        singleton.appearBannerHandler.sendEmptyMessage(0);
    }

    public static void setShowBannerOnResumeOn()
    {
        singleton.showBannerOnResume = true;
    }

    public static void disableBanner()
    {
        // Sets the flag directly; a banner already on screen stays until it is closed.
        adDisabled = true;
    }

    public static void addCoins(int num)
    {
        // obtainMessage(what, arg1, arg2) puts num in arg1, where addTokensHandler reads it.
        singleton.addTokensHandler.obtainMessage(0, num, 0).sendToTarget();
    }

    public static void minusCoins(int num)
    {
        singleton.minusTokensHandler.obtainMessage(0, num, 0).sendToTarget();
    }

    public static int getCoinsNum()
    {
        // Runs on the caller's thread without a handler and needs init to have run, because mc is
        // null until then.
        return singleton.mc.getCurrentTokens();
    }

    @Override
    public void onBannerUpdate(String bannerUrl) {

    }

    @Override
    public void onStatusChange(MobileConnect.State sdkState) {

        // Each handled state is logged and forwarded to ACEventHandler as a method name with an
        // empty argument.
        switch (sdkState) {
            // general update messages
            case AM_GET_TOKENS_SUCCESS:
                Log.d("activity","AM_GET_TOKENS_SUCCESS");
                Log.d("activity","Tokens enabled: "+mc.tokensEnabled());
                // A successful token fetch ends the pending connection, so a later init may
                // connect again.
                connected = true;
                connectionPending = false;
                UnityPlayer.UnitySendMessage("ACEventHandler", "AM_GET_TOKENS_SUCCESS","");

                firstSuc = false;
                break;
            case AM_CONNECTION_FAILED:
                Log.d("activity","AM_CONNECTION_FAILED");
                connected = false;
                connectionPending = false;
                UnityPlayer.UnitySendMessage("ACEventHandler", "AM_CONNECTION_FAILED","");
                break;
            case AM_GET_TOKENS_FAILED:
                // A token failure leaves the connection flags unchanged.
                Log.d("activity","AM_GET_TOKENS_FAILED");
                UnityPlayer.UnitySendMessage("ACEventHandler", "AM_GET_TOKENS_FAILED","");
                break;
            // token and banner numbers
            case AM_MINUS_TOKENS_SUCCESS:
                Log.d("activity","AM_MINUS_TOKENS_SUCCESS: " + mc.getCurrentTokens() + " coins");
                UnityPlayer.UnitySendMessage("ACEventHandler", "AM_MINUS_TOKENS_SUCCESS","");
                break;
            case AM_MINUS_TOKENS_FAILED:
                Log.d("activity", "AM_MINUS_TOKENS_FAILED");
                UnityPlayer.UnitySendMessage("ACEventHandler", "AM_MINUS_TOKENS_FAILED","");
                 break;
            case AM_PLUS_TOKENS_SUCCESS:
                 Log.d("activity","AM_PLUS_TOKENS_SUCCESS: "+mc.getCurrentTokens()+" coins");
                 UnityPlayer.UnitySendMessage("ACEventHandler", "AM_PLUS_TOKENS_SUCCESS","");
                 break;
            case AM_PLUS_TOKENS_FAILED:
                 Log.d("activity","AM_PLUS_TOKENS_FAILED");
                 UnityPlayer.UnitySendMessage("ACEventHandler", "AM_PLUS_TOKENS_FAILED","");
                 break;

            // banner
            case AM_BANNER_LOAD_SUCCESS:
                // Clearing pendingBanner and setting imgIsLoaded are exactly what the appear
                // handler checks besides initFinished and adDisabled.
                pendingBanner = false;
                imgIsLoaded = true;

                Log.d("activity","AM_BANNER_LOAD_SUCCESS");
                showBannerCounter++;
                UnityPlayer.UnitySendMessage("ACEventHandler", "AM_BANNER_LOAD_SUCCESS","");
                break;
            case AM_BANNER_LOAD_FAILED:
                // imgIsLoaded stays false from the load start, so a later appear request does
                // nothing.
                pendingBanner = false;
                Log.d("activity","AM_BANNER_LOAD_FAILED");
                UnityPlayer.UnitySendMessage("ACEventHandler", "AM_BANNER_LOAD_FAILED","");
                break;

            case AM_BANNER_CLOSE:
                Log.d("activity","AM_BANNER_CLOSE");
                closeBanner();
                UnityPlayer.UnitySendMessage("ACEventHandler", "AM_BANNER_CLOSE","");
                break;
            default:
                break;
        }
    }

    /**
     * Removes only the banner view; bannerFrame stays attached and is reused by the next
     * showBanner.
     */
    private void closeBanner() {
        if (mBanner!=null)
        {
            bannerFrame.removeView(mBanner);
            mBanner = null;
        }
        // A fresh load is needed before the next banner can appear.
        imgIsLoaded = false;
    }

    private void showBanner() {
        // Acts as a toggle: after one load, a first appearBanner adds the view; a second finds
        // mBanner set and imgIsLoaded still true, so it reaches closeBanner.
        if(mBanner == null && imgIsLoaded)
        {
            mBanner = new Banner(this, mc);
            mBanner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            // The frame is created once and laid over the Unity content at full size.
            if (bannerFrame==null)
            {
                bannerFrame = new FrameLayout(this);
                addContentView(bannerFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
            bannerFrame.addView(mBanner);
            setBannerImage();
        }
        else
            closeBanner();
    }

    private void setBannerImage() {
        String bannerUrl = mc.getBannerUrl();
        // With no URL the Banner view stays added but shows no image.
        if(bannerUrl != null) {
            if(mBanner != null) {
                mBanner.setImage(mc.getBannerUrl());
            }
        }
    }


}
