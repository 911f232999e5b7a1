// Stand-in for the Smaato ad SDK (an ad service, not rebuilt): only what the plug-in activity calls.
package com.smaato.soma;

public class AdSettings {
    private int publisherId;
    private int adspaceId;

    public int getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(int publisherId) {
        this.publisherId = publisherId;
    }

    public int getAdspaceId() {
        return adspaceId;
    }

    public void setAdspaceId(int adspaceId) {
        this.adspaceId = adspaceId;
    }
}
