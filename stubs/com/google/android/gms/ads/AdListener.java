// Stand-in for the ad SDK's AdListener.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * The SDK's AdListener also has onAdLoaded, onAdOpened and onAdClosed.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
