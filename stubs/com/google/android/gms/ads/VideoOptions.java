// Stand-in for the ad SDK's VideoOptions: the stand-in ads have no video to apply them to.
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        /** Stands for setStartMuted. */
        public Builder a(boolean startMuted) {
            // The flag is dropped, so the options that are built carry nothing.
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
