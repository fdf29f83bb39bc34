// Stand-in for the ad SDK's VideoController: the stand-in ads have no video.
package com.google.android.gms.ads;

public class VideoController {
    /** Stands for hasVideoContent. */
    public boolean b() {
        return false;
    }

    /** With no video, the callbacks are never called. */
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        /** Stands for onVideoEnd. */
        public void a() {
        }
    }
}
