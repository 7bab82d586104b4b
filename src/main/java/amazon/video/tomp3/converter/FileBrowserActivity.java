/*
 * Lets the user walk the folders from a start directory and returns an absolute path to the caller
 * through setResult. The intent action picks the mode: for directory selection only folders are
 * listed and a button returns the folder shown, otherwise files are listed too and tapping one
 * returns it. load rebuilds files and the list rows together, so a row position indexes files
 * directly, and it sets path, which the up and select buttons read.
 */
package amazon.video.tomp3.converter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mp.format.mp.convert.R;

public class FileBrowserActivity extends Activity {

    private File path;
    private boolean select_dir;
    private List<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser_layout);

        select_dir = "ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION".equals(getIntent().getAction());
        String dir = getIntent().getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPath");
        // A missing extra gives new File(""), which is not a directory, so that case and any bad
        // path fall back to external storage.
        File start = new File(dir == null ? "" : dir);
        if (!start.isDirectory()) start = Environment.getExternalStorageDirectory();

        Button selectbtn = (Button) findViewById(R.id.selectCurrentDirectoryButton);
        selectbtn.setVisibility(select_dir ? View.VISIBLE : View.GONE);
        selectbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith("ua.com.vassiliev.androidfilebrowser.directoryPathRet", path);
            }
        });
        ((Button) findViewById(R.id.upDirectoryButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the file system root getParentFile is null and the tap does nothing.
                if (path.getParentFile() != null) load(path.getParentFile());
            }
        });
        ((ListView) findViewById(R.id.fileListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                File f = files.get(pos);
                // In directory mode only folders are listed, so there a tap always opens a folder.
                if (f.isDirectory()) load(f);
                else finishWith("ua.com.vassiliev.androidfilebrowser.filePathRet", f);
            }
        });

        load(start);
    }

    // show the folders of dir and, when picking a file, its files
    private void load(File dir) {
        path = dir;
        ((TextView) findViewById(R.id.currentDirectoryTextView)).setText(dir.getAbsolutePath());
        files.clear();
        File[] list = dir.listFiles();
        if (list != null) {
            // File order compares path names, so a.mp4, b.mp4 and sub sort as rows 0, 1 and 2; an
            // unreadable folder gives a null array and shows as empty.
            Arrays.sort(list);
            for (File f : list) {
                if (f.isDirectory() || !select_dir) files.add(f);
            }
        }
        List<String> names = new ArrayList<String>();
        for (File f : files) names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        ((ListView) findViewById(R.id.fileListView)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private void finishWith(String extra, File f) {
        Intent data = new Intent();
        data.putExtra(extra, f.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }
}
