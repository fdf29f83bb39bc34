// Stand-in for the ad SDK's AdLoader (an ad service, not rebuilt): a load delivers one native ad
// on the main thread, made from the request (personalized unless "npa" is "1"), or reports a
// network error when no network is active.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private static final int ERROR_CODE_NETWORK_ERROR = 2;
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private final Context context;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adLoadedListener;
        private AdListener adListener;

        /**
         * The ad unit id is ignored here, while the real builder uses it to pick which ad unit to
         * load from.
         */
        public Builder(Context context, String adUnitId) {
            this.context = context;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            adLoadedListener = listener;
            return this;
        }

        /**
         * The options are ignored, unlike the real builder, which applies them to the ads it
         * loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    public void loadAd(AdRequest request) {
        // Only the network state decides the outcome, while the real loader can also fail with
        // other errors such as no fill.
        NetworkInfo network = ((ConnectivityManager) builder.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean connected = network != null && network.isConnected();
        final boolean personalized = !"1".equals(request.networkExtras.getString("npa"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (connected) {
                    builder.adLoadedListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd(personalized));
                } else {
                    builder.adListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }
}
