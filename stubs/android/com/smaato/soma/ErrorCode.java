// Stand-in for the Smaato ad SDK (an ad service, not rebuilt): only what the plug-in activity calls.
package com.smaato.soma;

public enum ErrorCode {
    NO_AD_AVAILABLE
}
