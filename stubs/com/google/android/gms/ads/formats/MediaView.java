// Stand-in for the ad SDK's MediaView: it shows the ad's media image.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This is an ImageView, while the real MediaView is a FrameLayout that can also play video.
 */
public class MediaView extends ImageView {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaContent(UnifiedNativeAd.Image mediaContent) {
        setImageDrawable(mediaContent.a());
    }
}
