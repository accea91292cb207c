package com.ixvevex.asr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvevex.asr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder picker. It opens at the folder in the "directoryPath" extra; tapping a folder (or "..")
 * opens it, and the select button returns the folder shown in "directoryPathRet".
 */
public class FileBrowserActivity extends AppCompatActivity {
    private File folder;
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);
        pathView = findViewById(R.id.file_browser_path);
        ListView list = findViewById(R.id.file_browser_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                open(position == 0 ? folder.getParentFile() : new File(folder, names.get(position))));
        findViewById(R.id.file_browser_select).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("directoryPathRet", folder.getAbsolutePath()));
            finish();
        });
        String start = getIntent().getStringExtra("directoryPath");
        open(new File(start == null ? "/" : start));
    }

    private void open(File newFolder) {
        if (newFolder == null) {
            return;
        }
        folder = newFolder;
        pathView.setText(folder.getAbsolutePath());
        names.clear();
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                names.add(child.getName());
            }
        }
        Collections.sort(names);
        names.add(0, "..");
        adapter.notifyDataSetChanged();
    }
}
