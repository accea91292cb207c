/* Stand-in for the Google Cast framework (play-services-cast-framework, Google-only, not served on Maven Central):
 * no cast devices are ever found, so no session starts. Only the members the app calls. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    private final String receiverApplicationId;
    private final boolean resumeSavedSession;
    private final boolean stopReceiverApplicationWhenEndingSession;
    private final CastMediaOptions castMediaOptions;

    CastOptions(Builder b) {
        receiverApplicationId = b.receiverApplicationId;
        resumeSavedSession = b.resumeSavedSession;
        stopReceiverApplicationWhenEndingSession = b.stopReceiverApplicationWhenEndingSession;
        castMediaOptions = b.castMediaOptions;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public static class Builder {
        private String receiverApplicationId;
        private boolean resumeSavedSession;
        private boolean stopReceiverApplicationWhenEndingSession;
        private CastMediaOptions castMediaOptions;

        public Builder setReceiverApplicationId(String id) {
            receiverApplicationId = id;
            return this;
        }

        public Builder setResumeSavedSession(boolean resume) {
            resumeSavedSession = resume;
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            stopReceiverApplicationWhenEndingSession = stop;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions options) {
            castMediaOptions = options;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(this);
        }
    }
}
