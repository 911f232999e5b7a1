// Stand-in for the Smaato ad SDK (an ad service, not rebuilt): only what the plug-in activity calls.
// A load answers on the main thread: an ad when a publisher id and an ad space id are set, else a
// failure.
package com.smaato.soma;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdDownloader implements AdDownloaderInterface {
    private final AdSettings adSettings = new AdSettings();
    private final List<AdListenerInterface> listeners = new ArrayList<AdListenerInterface>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void addAdListener(AdListenerInterface listener) {
        listeners.add(listener);
    }

    @Override
    public void asyncLoadNewBanner() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean served = adSettings.getPublisherId() != 0 && adSettings.getAdspaceId() != 0;
                for (AdListenerInterface listener : new ArrayList<AdListenerInterface>(listeners)) {
                    if (served) {
                        listener.onReceiveAd(AdDownloader.this, new ReceivedBannerInterface() {
                        });
                    } else {
                        listener.onFailedToReceiveAd(AdDownloader.this, ErrorCode.NO_AD_AVAILABLE);
                    }
                }
            }
        });
    }
}
