/*
 * Shows the images of one folder in a grid and returns the paths the user ticks. onCreate triggers
 * a media rescan, loads the folder list and picks the starting folder: either one passed in as
 * "data" or the Camera/DCIM folder. The "列表" text opens PhotosListActivity, whose result swaps the
 * grid to another folder and clears the selection. selectedPaths is shared by the grid's
 * PhotoAdapter and selectionListener. The paths go back under "photos" with result code 4102,
 * either on "确定" or, in single-select mode, as soon as one image is tapped.
 */
package com.landatro.mobilemrb.others.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.medical.adapter.PhotoAdapter;
import com.landatro.mobilemrb.medical.engine.FileScanner;
import com.landatro.mobilemrb.medical.engine.FileTraversal;
import com.landatro.mobilemrb.medical.ui.PhotosListActivity;

import java.util.ArrayList;
import java.util.List;

public class PhotosActivity extends BaseActivity implements View.OnClickListener {
    private TitleBarView titleBar;
    private GridView photoGrid;
    private PhotoAdapter photoAdapter;
    private FileScanner fileScanner;

    // 数据
    private List<FileTraversal> folders;
    /**
     * Paths in tap order; the same list object is handed to each new PhotoAdapter and returned to
     * the caller.
     */
    private ArrayList<String> selectedPaths;
    private FileTraversal currentFolder;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_medicine_photos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rescan broadcast is asynchronous, so getImageFolders may not yet include files it
        // finds.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        fileScanner = new FileScanner(this);
        folders = fileScanner.getImageFolders();
        
        setupTitleBar();
        loadPhotos();
    }
    
    @Override
    public void initWidget() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        photoGrid = (GridView) findViewById(R.id.gv_photos);
    }

    private void loadPhotos() {
        selectedPaths = new ArrayList<String>();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A folder passed in as "data" wins; otherwise (also with the photo popup's tag flag) the
        // Camera/DCIM folder is shown.
        if (bundle != null && bundle.get("data") != null) {
            FileTraversal data = (FileTraversal) bundle.get("data");
            if (data != null)
                currentFolder = data;
        } else {
            if (folders != null) {
                for (int i = 0; i < folders.size(); i++) {
                    // The loop has no break, so if several folders match, the last one in list
                    // order becomes currentFolder. If none match, or folders is null, no adapter
                    // is set and the grid stays empty.
                    if ("Camera".equals(folders.get(i).filePath) ||
                            "DCIM".equals(folders.get(i).filePath))
                        currentFolder = folders.get(i);
                }
            }
        }
        if (currentFolder != null) {
            photoAdapter = new PhotoAdapter(this, currentFolder.paths, selectedPaths, selectionListener);
            photoGrid.setAdapter(photoAdapter);
        }
    }

    private void setupTitleBar() {
        titleBar.setTitleText("选择图片");
        titleBar.setRightText("确定");
        titleBar.setLeftText("列表");
        TextView leftText = titleBar.getLeftText();
        leftText.setOnClickListener(this);
        TextView rightText = titleBar.getRightText();
        rightText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_tv_left :
                Intent intent = new Intent(PhotosActivity.this,
                        PhotosListActivity.class);
                setResult(4102, intent);
                // The folder list answers through onActivityResult under request code 8198.
                startActivityForResult(intent, 8198);
                break;
            case R.id.title_tv_right :
                Intent intent_result = new Intent();
                // Returns all ticked paths, possibly an empty list, under "photos".
                intent_result.putStringArrayListExtra("photos", selectedPaths);
                setResult(4102, intent_result);
                finish();
                break;
        }
    }

    /**
     * Receives taps from PhotoAdapter. position indexes currentFolder.paths, so it is valid only
     * for the adapter built from that same folder.
     */
    PhotoAdapter.OnSelectListener selectionListener = new PhotoAdapter.OnSelectListener() {

        @Override
        public void onSelect(View v, int position, ImageButton ibSelect) {
            // Multi-select toggles a path. For example, tapping the same image twice adds it and
            // then removes it, and its checkbox icon is swapped to match.
            if (!isSingleSelect) {

                String filapath = currentFolder.paths.get(position);
                // 切换选中状态

                if (selectedPaths.contains(filapath)) {

                    ibSelect.setImageResource(R.drawable.checkbox_unselected);
                    selectedPaths.remove(filapath);
                } else {

                    ibSelect.setImageResource(R.drawable.checkbox_selected);
                    selectedPaths.add(filapath);
                }
            } else {

                String filapath = currentFolder.paths.get(position);
                ibSelect.setImageResource(R.drawable.checkbox_selected);
                selectedPaths.add(filapath);

                // Single-select finishes on the first tap, because the list starts empty after
                // loadPhotos or a folder switch and so reaches size 1 at once.
                if (selectedPaths.size() == 1) {
                    Intent intent_result = new Intent();
                    intent_result.putStringArrayListExtra("photos",
                            selectedPaths);
                    setResult(4102, intent_result);
                    finish();
                }
            }

        }
    };

    /**
     * Static, so the value is shared by every instance and stays as set until other code changes
     * it. It must be set before the grid is tapped.
     */
    public static boolean isSingleSelect = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Handles the folder picked in PhotosListActivity. A missing bundle or null "data"
            // leaves the current folder and selection untouched.
            case 8198 :
                if (intent != null) {

                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        FileTraversal data = (FileTraversal) bundle.get("data");
                        if (data != null)
                            currentFolder = data;

                        if (currentFolder != null) {
                            selectedPaths.clear();// 切换相册时清空之前选择记录
                            photoAdapter = new PhotoAdapter(this,
                                    currentFolder.paths, selectedPaths, selectionListener);
                            // A fresh adapter is needed so the grid shows the new folder's paths
                            // and the listener's position lookups match it.
                            photoGrid.setAdapter(photoAdapter);
                        }
                    }
                }
                break;
        }
    }
}
