/* Stand-in for the Google Cast framework (play-services-cast-framework, Google-only, not served on Maven Central):
 * no cast devices are ever found, so no session starts. Only the members the app calls. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/** With no cast device nothing reads the options: the builder takes them and keeps none. */
public class CastOptions {

    public static class Builder {
        public Builder setReceiverApplicationId(String id) {
            return this;
        }

        public Builder setResumeSavedSession(boolean resume) {
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions options) {
            return this;
        }

        public CastOptions build() {
            return new CastOptions();
        }
    }
}
