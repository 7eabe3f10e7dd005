/*
 * Represents a loaded ad with an expiry instant measured on the SystemClock.elapsedRealtime clock,
 * plus two subtypes holding what a banner or a video ad needs to be shown. The setters are
 * package-private, so only code in tv.tok.ads can fill an ad in; AdsManager's loader does so after
 * parsing a server response. Outside the package, callers only read the values and call isExpired.
 */
package tv.tok.ads;

import android.os.SystemClock;

public class Ad {
    /**
     * Milliseconds on the elapsedRealtime clock; 0 means the ad never expires.
     */
    private long expiryTime;

    public boolean isExpired() {
        // Uses elapsedRealtime, so changing the wall clock has no effect. For example, with expiry
        // 65000 the ad counts as expired from elapsedRealtime 65000 onward, because the test is
        // >=.
        return expiryTime != 0 && SystemClock.elapsedRealtime() >= expiryTime;
    }

    void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public static class BannerAd extends Ad {
        private String imageUrl;
        private String destinationUrl;
        /**
         * Display time in seconds; the loader turns it into milliseconds and uses twice that value
         * as the expiry delay.
         */
        private int visualizeFor;
        private String soundUrl;

        public String getImageUrl() {
            return this.imageUrl;
        }

        void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getDestinationUrl() {
            return this.destinationUrl;
        }

        void setDestinationUrl(String destinationUrl) {
            this.destinationUrl = destinationUrl;
        }

        public int getVisualizeFor() {
            return this.visualizeFor;
        }

        void setVisualizeFor(int visualizeFor) {
            this.visualizeFor = visualizeFor;
        }

        public String getSoundUrl() {
            return this.soundUrl;
        }

        void setSoundUrl(String soundUrl) {
            this.soundUrl = soundUrl;
        }

    }

    /**
     * Has no display duration of its own; the loader takes the expiry from the adVideoTimeout
     * value instead.
     */
    public static class VideoAd extends Ad {
        private String videoUrl;
        private String destinationUrl;
        private String soundUrl;

        public String getVideoUrl() {
            return this.videoUrl;
        }

        void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getDestinationUrl() {
            return this.destinationUrl;
        }

        void setDestinationUrl(String destinationUrl) {
            this.destinationUrl = destinationUrl;
        }

        public String getSoundUrl() {
            return this.soundUrl;
        }

        void setSoundUrl(String soundUrl) {
            this.soundUrl = soundUrl;
        }

    }
}
