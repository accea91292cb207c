package com.ixvevex.asr.commons;

import android.view.View;

/** View helpers that tolerate a view a layout does not have. */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
