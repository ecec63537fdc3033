/*
 * Lists the device's image folders so the user can pick one, and hands the chosen folder back to
 * the activity that started it. onCreate asks the media scanner to rescan external storage, gets
 * the folders from FileScanner and turns each one into a row map for PhotosListAdapter. The folder
 * list is kept in a field so a tapped row index maps back to the same FileTraversal. Tapping a row
 * returns that folder as "data" with RESULT_OK, while the title bar's back button closes the
 * screen without setting a result.
 */
package com.landatro.mobilemrb.medical.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.medical.adapter.PhotosListAdapter;
import com.landatro.mobilemrb.medical.engine.FileScanner;
import com.landatro.mobilemrb.medical.engine.FileTraversal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotosListActivity extends BaseActivity implements
        View.OnClickListener {
    private TitleBarView titleBar;
    private ListView listView;
    private List<HashMap<String, String>> listData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // buildFolderData must run before initViews, because initViews builds the adapter from
        // listData.
        listData = buildFolderData();
        initViews();
        setupTitleBar();
        initNothing();
    }
    
    @Override
    protected int getLayoutView() {
        return R.layout.activity_medicine_photos_list;
    }
    
    @Override
    public void initWidget() {
    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        listView = (ListView) findViewById(R.id.lv_photos_list);
        PhotosListAdapter photosListAdapter = new PhotosListAdapter(this,
                listData);
        listView.setAdapter(photosListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int i, long l) {
                Intent intent = new Intent();   
                Bundle bundle = new Bundle(); 
                // Row index i matches folders index i because buildFolderData adds exactly one map
                // per folder, in list order. The folder goes in as a Parcelable, so FileTraversal
                // must implement Parcelable for this to compile.
                bundle.putParcelable("data", folders.get(i)); 
                intent.putExtras(bundle); 
                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        });
    }

    private void setupTitleBar() {
        titleBar.setTitleText("相册列表");
        titleBar.setBtnLeft(R.drawable.nav_back);
        titleBar.getBtnLeft().setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_btn_left :
                finish();
                break;
        }
    }

    /**
     * Set by buildFolderData and read by the row click handler. If the scanner returns null it
     * stays null, but then listData is empty and there are no rows to click.
     */
    private List<FileTraversal> folders;

    private List<HashMap<String, String>> buildFolderData() {
        // Asks the system media scanner to rescan the external storage root before folders are
        // queried. sendBroadcast returns at once, so files the scan adds may not show up in this
        // query.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        FileScanner util = new FileScanner(this);
        folders = util.getImageFolders();
        List<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
        if (folders != null) {

            Bitmap[] bitmaps = new Bitmap[folders.size()];
            for (int i = 0; i < folders.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                // Display text built from the path count; a folder with 12 paths gives "共12张图片".
                map.put("filecount", "共" + folders.get(i).paths.size() + "张图片");
                // Stores the folder's first path, or null when that entry is null.
                map.put("imgpath", folders.get(i).paths.get(0) == null ? null
                        : folders.get(i).paths.get(0));
                map.put("filename", folders.get(i).filePath);
                listdata.add(map);
            }
        }
        return listdata;
    }

    private void initNothing() {
    }
}
