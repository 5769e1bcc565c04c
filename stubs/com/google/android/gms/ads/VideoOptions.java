// Stand-in for com.google.android.gms.ads.VideoOptions (Google Mobile Ads SDK): the stand-in ads have no
// video, so the option is taken and not kept.
package com.google.android.gms.ads;

public final class VideoOptions {

    private VideoOptions() {
    }

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
