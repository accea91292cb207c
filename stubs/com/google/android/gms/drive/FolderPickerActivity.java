// Stand-in for the Drive Android API's folder picker (a Play services screen of play-services-drive, shut down and
// not served): a plain screen under the title it is given; it has no Drive folders to show, so going back cancels the
// pick. The real picker answers a pick with the folder's DriveId in the extra "response_drive_id".
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FolderPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
    }
}
