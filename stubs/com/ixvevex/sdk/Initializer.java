// Stand-in for an outside SDK that the About and Privacy screens initialise on every creation
// (Initializer.init(context, new InitializerConfig(context)); which SDK it was is not known). Its
// init does nothing.
package com.ixvevex.sdk;

import android.content.Context;

public final class Initializer {

    private Initializer() {
    }

    public static void init(Context context, InitializerConfig newConfig) {
    }
}
