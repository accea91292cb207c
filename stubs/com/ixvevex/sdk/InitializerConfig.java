// Stand-in: the configuration handed to Initializer (see there); it holds the application context.
package com.ixvevex.sdk;

import android.content.Context;

public final class InitializerConfig {
    public final Context context;

    public InitializerConfig(Context context) {
        this.context = context.getApplicationContext();
    }
}
