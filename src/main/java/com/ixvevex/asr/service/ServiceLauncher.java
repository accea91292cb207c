package com.ixvevex.asr.service;

/** Another name the tree uses for {@link ServiceStarter}. */
public class ServiceLauncher extends ServiceStarter {

    public static void start(android.content.Context context, android.content.Intent intent) {
        startService(context, intent);
    }
}
