// Stand-in for an outside SDK that the About and Privacy screens initialise on every creation
// (Initializer.init(context, new InitializerConfig(context)); which SDK it was is not known). It keeps
// the last configuration it was given.
package com.ixvevex.sdk;

import android.content.Context;

public final class Initializer {
    private static InitializerConfig config;

    private Initializer() {
    }

    public static synchronized void init(Context context, InitializerConfig newConfig) {
        config = newConfig;
    }

    public static synchronized InitializerConfig getConfig() {
        return config;
    }
}
