// Stand-in: the configuration handed to Initializer (see there).
package com.ixvevex.sdk;

import android.content.Context;

public final class InitializerConfig {

    public InitializerConfig(Context context) {
    }
}
