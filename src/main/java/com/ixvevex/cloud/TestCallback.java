package com.ixvevex.cloud;

/** A settings screen's view of a test send: started, finished with its outcome, or cancelled. */
public interface TestCallback {
    void onTestStarted();

    void onTestFinished(boolean result);

    void onTestCancelled();
}
