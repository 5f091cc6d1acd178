/*
 * Lets the user browse external storage in a grid and pick one PPT file, or a set of files in
 * check mode. onCreate reads the start path and check mode from the intent, binds the views and
 * opens the start folder. Later navigation goes through loadFiles, which refills the one fileList
 * in place and notifies the existing adapter. Tapping a PPT returns its path under "file_chooser".
 * The done button returns selectedFiles under "sync_filelist" when check mode is on and cancels
 * otherwise. Back moves up a folder until rootPath, then cancels.
 */
package com.obteria.macyandlarry.activity.cloudfolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.FileListAdapter2;
import com.obteria.macyandlarry.entity.FileInfo;
import com.obteria.macyandlarry.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件选择
 */

public class FileChooserActivity extends Activity {
    /**
     * Created once, then cleared and refilled for every folder shown.
     */
    private ArrayList<FileInfo> fileList;
    private FileListAdapter2 adapter;

    /**
     * Browsing starts at startPath. rootPath is the external storage root where navigateUp stops,
     * and currentPath is the folder on screen.
     */
    private String startPath;
    private String rootPath;
    private String currentPath;
    private boolean checkMode = false;
    /**
     * loadFiles never clears this, so a selection can span several folders.
     */
    private List<FileInfo> selectedFiles = new ArrayList<FileInfo>();

    private View backButton;
    private GridView fileGrid;
    private TextView pathText;
    private Button exitButton;


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBackFolder: {
                    navigateUp();
                }
                break;
                case R.id.btExit: {

                    // In check mode the selection is returned even when it is empty.
                    if (adapter.isCheckMode()) {
                        String selectionSummary = getSelectionSummary();
                        showToast(selectionSummary);

                        Intent result = new Intent();
                        result.putExtra("sync_filelist", (Serializable) selectedFiles);
                        setResult(RESULT_OK, result);
                    } else {
                        setResult(RESULT_CANCELED);
                    }

                    finish();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileInfo fileInfo = ((FileListAdapter2) parent.getAdapter()).getItem(position);
            // In check mode, files toggle their selection while folders still open. Outside check
            // mode a PPT returns its path, and any other file only shows an error toast.
            if (adapter.isCheckMode() && !fileInfo.isDirectory()) { // 选择模式下切换文件的选中状态
                if (!fileInfo.isChecked()) {
                    selectFile(fileInfo);
                } else {
                    deselectFile(fileInfo);
                }
                // The flag is flipped after the list update; selectFile and deselectFile match by
                // path, not by this flag.
                fileInfo.setChecked(!fileInfo.isChecked());
                adapter.notifyDataSetChanged();
            } else if (fileInfo.isDirectory()) {
                // Reuses the current adapter; only the shared list and currentPath change.
                loadFiles(fileInfo.getFilePath());
            } else if (fileInfo.isPPTFile()) {
                Intent result = new Intent();
                result.putExtra("file_chooser", fileInfo.getFilePath());
                setResult(RESULT_OK, result);
                finish();
            } else {
                showToast(getText(R.string.open_file_error_format));
            }
        }
    };

    private void showToast(CharSequence info) {
        Toast toast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * On the first call adapter is still null, so loadFiles skips its notify and the new adapter
     * gets the already filled list.
     */
    private void openFolder(String path) {
        loadFiles(path);
        adapter = new FileListAdapter2(this, fileList);
        // Applies check mode requested by the caller; a long press can switch it on later as well.
        if (checkMode) {
            adapter.setCheckMode(true);
            exitButton.setText("完成");
        }
        fileGrid.setAdapter(adapter);
    }

    private void loadFiles(String filePath) {
        this.currentPath = filePath;
        pathText.setText(this.currentPath);

        if (fileList == null) {
            fileList = new ArrayList<FileInfo>();
        }
        if (!fileList.isEmpty()) {
            fileList.clear();
        }
        File[] files = listFilesIn(filePath);
        // listFiles returns null when the path is not a readable directory; the method then
        // returns with the list cleared and the path label already updated.
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // Hidden entries, such as names starting with a dot, are left out of the grid.
            if (!files[i].isHidden()) {    //overlooking the hide file
                String childFilePath = files[i].getAbsolutePath();
                String fileName = files[i].getName();
                boolean isDir = files[i].isDirectory();
                FileInfo info = new FileInfo(childFilePath, fileName, isDir);

                fileList.add(info);
            }
        }

        // Puts folders before files, each group ordered by String.compareTo, which is
        // case-sensitive. Example: file "b", folder "Z", file "A" sort as Z, A, b.
        Collections.sort(fileList, new FileInfoComparator());

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Raw Comparator: compare casts both arguments, so anything other than FileInfo throws
     * ClassCastException.
     */
    public class FileInfoComparator implements Comparator {
        public int compare(Object a, Object b) {
            return compareFileInfo((FileInfo) a, (FileInfo) b);
        }

        public int compareFileInfo(FileInfo aFile, FileInfo bFile) {
            if (aFile.isDirectory() && bFile.isDirectory()) {
                return aFile.getFileName().compareTo(bFile.getFileName());
            } else if (!aFile.isDirectory() && !bFile.isDirectory()) {
                return aFile.getFileName().compareTo(bFile.getFileName());
            } else if (aFile.isDirectory()) {
                return -1;
            } else {
                return 1; //(bFile.isDirectory())
            }
        }
    }

    private File[] listFilesIn(String filePath) {
        return new File(filePath).listFiles();
    }

    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            String path = getIntent().getExtras().getString("path");
            // A missing or empty "path" leaves startPath null, so it falls back to rootPath below.
            if (path != null && path.length() > 0) {
                startPath = path;
            }

            checkMode = getIntent().getExtras().getBoolean("checkmode", false);
        }

        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (startPath == null || startPath.length() == 0) {
            startPath = rootPath;
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.imgBackFolder);
        backButton.setOnClickListener(clickListener);

        exitButton = (Button) findViewById(R.id.btExit);
        exitButton.setOnClickListener(clickListener);

        pathText = (TextView) findViewById(R.id.tvPath);

        fileGrid = (GridView) findViewById(R.id.gvFileChooser);
        View emptyView = findViewById(R.id.tvEmptyHint);
        fileGrid.setEmptyView(emptyView);

        fileGrid.setOnItemClickListener(itemClickListener);
        fileGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press only switches check mode on; nothing here switches it off.
                // Returning true consumes the press, so no item click follows.
                if (adapter != null && !adapter.isCheckMode()) {
                    adapter.setCheckMode(true);
                    exitButton.setText("完成");
                }
                return true;
            }
        });

        openFolder(startPath);
    }

    public void navigateUp() {
        // Plain string comparison. Example: with root /storage/emulated/0 and current
        // /storage/emulated/0/Download, the parent equals root, and the next back press finishes
        // the activity.
        if (!currentPath.equals(rootPath)) {
            loadFiles(new File(currentPath).getParent());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void selectFile(FileInfo fileInfo) {
        // Matching by path keeps each file in the list at most once.
        for (FileInfo info : selectedFiles) {
            if (info.getFilePath().equals(fileInfo.getFilePath())) {
                LogUtil.v("select file exist!");
                return;
            }
        }
        selectedFiles.add(fileInfo);
    }

    public List<FileInfo> getSelectedFiles() {
        return selectedFiles;
    }

    public void deselectFile(FileInfo fileInfo) {
        // Breaks right after remove, so the for-each loop never advances over the changed list and
        // no ConcurrentModificationException is thrown.
        for (FileInfo info : selectedFiles) {
            if (info.getFilePath().equals(fileInfo.getFilePath())) {
                selectedFiles.remove(info);
                break;
            }
        }
    }

    public String getSelectionSummary() {
        // The toast text embeds the current count, so three selected files give the number 3.
        return "已选择" + selectedFiles.size() + "个文件！";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, otherwise Android throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filechooser_show);
        // Must run before initViews, which opens startPath.
        readIntentExtras();
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so it moves up one folder instead of closing the screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            navigateUp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng analytics pause and resume are paired with the activity lifecycle.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
