package com.velnevik.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velnevik.lightapp.R;
import com.velnevik.lightapp.tools.JQFileOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain folder browser. Tapping ".." goes up, tapping a folder enters it, and tapping a file
 * opens it with an outside app. Callers also pass CAN_SELECT_DIR and SELECTION_MODE, but only
 * browsing is supported, so both are ignored.
 */
public class FileDialogActivity extends Activity {

    private ListView listView;

    private File currentDir;

    /**
     * Parallel to the rows of the list; null stands for the ".." row.
     */
    private final List<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File selected = entries.get(position);
                if (selected == null) {
                    showDir(currentDir.getParentFile());
                } else if (selected.isDirectory()) {
                    showDir(selected);
                } else {
                    JQFileOpenHelper.open(FileDialogActivity.this, selected);
                }
            }
        });
        String startPath = getIntent().getStringExtra("START_PATH");
        showDir(new File(startPath == null ? "/" : startPath));
    }

    /**
     * Folders are listed before files, each group by name. An unreadable folder keeps the current
     * listing.
     */
    private void showDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_SHORT).show();
            if (currentDir != null) {
                return;
            }
            files = new File[0];
        }
        List<File> dirs = new ArrayList<File>();
        List<File> plainFiles = new ArrayList<File>();
        for (File file : files) {
            (file.isDirectory() ? dirs : plainFiles).add(file);
        }
        File[] sortedDirs = dirs.toArray(new File[dirs.size()]);
        File[] sortedFiles = plainFiles.toArray(new File[plainFiles.size()]);
        Arrays.sort(sortedDirs);
        Arrays.sort(sortedFiles);

        currentDir = dir;
        entries.clear();
        List<String> names = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            entries.add(null);
            names.add("..");
        }
        for (File file : sortedDirs) {
            entries.add(file);
            names.add(file.getName() + "/");
        }
        for (File file : sortedFiles) {
            entries.add(file);
            names.add(file.getName());
        }
        setTitle(dir.getPath());
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
