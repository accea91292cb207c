/*
 * Puts a cast button in the menu of the Cast framework's full-screen media controller by inflating
 * a menu resource and binding one of its items to route selection.
 */
package com.ixvevex.asr.cast;

import android.view.Menu;

import com.ixvevex.asr.R;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * Expanded controls activity for Chromecast.
 */
public class CastExpandedControlsActivity extends ExpandedControllerActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_cast_expanded_controls_activity, menu);
        // The menu_cast_media item must already be in the inflated menu.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.menu_cast_media);
        return true;
    }


}
