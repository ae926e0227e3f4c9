/*
 * Keeps the shown folder in current and its listed names in names; show() refills both and sets a
 * new list adapter, so a clicked position maps straight into names.
 */
package ru.selmemex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.activity.RoboListActivity;

import ru.selmemex.android.R;

/**
 * Lets the user pick a folder. It starts at the "directoryPath" extra, lists the sub-folders
 * (with ".." to go up) and returns the shown folder as "directoryPathRet".
 */
public class FileBrowserActivity extends RoboListActivity {
    private static final String EXTRA_PREFIX = "ua.com.vassiliev.androidfilebrowser.";
    public static final String EXTRA_DIRECTORY_PATH = EXTRA_PREFIX + "directoryPath";
    public static final String EXTRA_SHOW_CANNOT_READ = EXTRA_PREFIX + "showCannotRead";
    public static final String EXTRA_DIRECTORY_PATH_RET = EXTRA_PREFIX + "directoryPathRet";
    private static final String PARENT = "..";

    private File current;
    private boolean showCannotRead;
    private final List<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_activity);
        // Folders the app cannot read are listed unless the caller passes false for
        // EXTRA_SHOW_CANNOT_READ.
        showCannotRead = getIntent().getBooleanExtra(EXTRA_SHOW_CANNOT_READ, true);
        String start = getIntent().getStringExtra(EXTRA_DIRECTORY_PATH);
        File dir = new File(start != null ? start : "/");
        // Climbs to the nearest existing folder, so a start of /sdcard/Movies/a.mp4 shows
        // /sdcard/Movies; if nothing on the path exists, the root is shown.
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        show(dir != null ? dir : new File("/"));
    }

    private void show(File dir) {
        current = dir;
        ((TextView) findViewById(R.id.currentPath)).setText(dir.getAbsolutePath());
        names.clear();
        // listFiles returns null for a folder that cannot be listed, which then shows nothing but
        // '..' when it has a parent.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && (showCannotRead || child.canRead())) {
                    names.add(child.getName());
                }
            }
        }
        // Sorted before '..' is inserted, so '..' always stays first; String order puts upper-case
        // names before lower-case ones.
        Collections.sort(names);
        // The root has no parent, so it gets no '..' entry.
        if (dir.getParentFile() != null) {
            names.add(0, PARENT);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        String name = names.get(position);
        // '..' moves to the parent; any other name opens as a sub-folder of the current one.
        show(PARENT.equals(name) ? current.getParentFile() : new File(current, name));
    }

    public void onSelectClick(View view) {
        // Returns the folder being shown, not the last clicked row.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DIRECTORY_PATH_RET, current.getAbsolutePath()));
        finish();
    }
}
