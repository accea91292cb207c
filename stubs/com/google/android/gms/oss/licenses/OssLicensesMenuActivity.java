// Stand-in for Google's open source licences screen (com.google.android.gms:play-services-oss-licenses),
// which Maven Central does not serve: it lists the libraries the app is built with and their licences.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {
    private static final String[] LIBRARIES = {
            "AndroidX: Apache License 2.0",
            "Material Components for Android: Apache License 2.0",
            "Kotlin and kotlinx.coroutines: Apache License 2.0",
            "Moshi: Apache License 2.0",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
