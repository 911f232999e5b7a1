// Stand-in for the Smaato ad SDK (an ad service, not rebuilt): only what the plug-in activity calls.
// A received ad shows as a solid placeholder with the word "Ad".
package com.smaato.soma;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class BannerView extends TextView implements AdListenerInterface {
    private final AdDownloader adDownloader = new AdDownloader();
    private boolean autoReloadEnabled;

    public BannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        adDownloader.addAdListener(this);
    }

    public AdSettings getAdSettings() {
        return adDownloader.getAdSettings();
    }

    public void setLocationUpdateEnabled(boolean enabled) {
        // the stand-in serves ads without a location
    }

    public boolean isAutoReloadEnabled() {
        return autoReloadEnabled;
    }

    /**
     * In this stub the flag is only stored and nothing reloads the banner, unlike Smaato's
     * BannerView, which refreshes it by itself while this is on.
     */
    public void setAutoReloadEnabled(boolean enabled) {
        autoReloadEnabled = enabled;
    }

    public void addAdListener(AdListenerInterface listener) {
        adDownloader.addAdListener(listener);
    }

    public void asyncLoadNewBanner() {
        adDownloader.asyncLoadNewBanner();
    }

    @Override
    public void onReceiveAd(AdDownloaderInterface sender, ReceivedBannerInterface newAd) {
        setText("Ad");
        setBackgroundColor(Color.rgb(255, 193, 7));
    }

    @Override
    public void onFailedToReceiveAd(AdDownloader sender, ErrorCode errorCode) {
        setText("");
        setBackgroundColor(Color.TRANSPARENT);
    }
}
