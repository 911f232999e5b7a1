// Stand-in for the Smaato ad SDK (an ad service, not rebuilt): only what the plug-in activity calls.
package com.smaato.soma;

public interface AdListenerInterface {
    void onReceiveAd(AdDownloaderInterface sender, ReceivedBannerInterface newAd);

    void onFailedToReceiveAd(AdDownloader sender, ErrorCode errorCode);
}
