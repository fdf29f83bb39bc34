// Stand-in for the ad SDK's UnifiedNativeAd: a plain ad whose headline tells whether it was
// requested personalized. Price, store and advertiser are absent, and it has no video.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.VideoController;

public class UnifiedNativeAd {
    private final boolean personalized;
    private final VideoController videoController = new VideoController();

    public UnifiedNativeAd(boolean personalized) {
        this.personalized = personalized;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    /** Stands for NativeAd.Image. */
    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        /** Stands for getDrawable. */
        public Drawable a() {
            return drawable;
        }
    }

    /** Stands for getHeadline. */
    public String a() {
        // The real ad gets its headline and other assets from the served ad, not from fixed text.
        return personalized ? "Personalized ad" : "Non-personalized ad";
    }

    /** Stands for getBody. */
    public String c() {
        return "An ad from the stand-in ad SDK";
    }

    /** Stands for getCallToAction. */
    public String e() {
        return "Open";
    }

    /** Stands for getIcon. */
    public Image d() {
        // A new solid-colour drawable is made on each call, in place of an image sent with the ad.
        return new Image(new ColorDrawable(Color.rgb(255, 143, 0)));
    }

    /** Stands for getPrice. */
    public String i() {
        return null;
    }

    /** Stands for getStore. */
    public String h() {
        return null;
    }

    /** Stands for getStarRating. */
    public Double g() {
        // The rating is always 4.5 here, while the real ad gives the served value or null.
        return 4.5;
    }

    /** Stands for getAdvertiser. */
    public String f() {
        return null;
    }

    /** Stands for getVideoController. */
    public VideoController j() {
        return videoController;
    }

    /** Stands for destroy: the stand-in ad holds nothing to release. */
    public void k() {
    }

    /** Stands for getMediaContent. */
    public Image l() {
        return new Image(new ColorDrawable(Color.rgb(21, 101, 192)));
    }
}
