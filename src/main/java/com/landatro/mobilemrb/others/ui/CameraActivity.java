/*
 * Runs a full-screen camera screen that gathers photo file paths into selectedPhotos and returns
 * them to the caller. Paths arrive from CameraPreview captures, from PhotosActivity album picks
 * and from PhotoScanActivity edits. Each path gets a thumbnail in the sliding preview panel, and
 * the thumbnail's tap and delete handlers both find the photo by its path. The camera view is
 * created only after the CAMERA permission is granted, so capture and flash clicks do nothing
 * until then. saveJpegData decodes JPEG bytes, turns them a quarter turn and writes a quality-80
 * JPEG into the camera cache folder.
 */
package com.landatro.mobilemrb.others.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.jhlibrary.view.Panel;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;
import com.landatro.mobilemrb.utils.BitmapUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.DensityUtil;
import com.landatro.mobilemrb.utils.PermissionUtils;
import com.landatro.mobilemrb.medical.camera.CameraPreview;
import com.landatro.mobilemrb.medical.view.DeleteablePhotoView;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CameraActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    // request code
    public static final int REQUEST_ALBUM = 0x0002;

    /**
     * Sent with the permission request and matched again in onRequestPermissionsResult, where a
     * grant leads to initCamera.
     */
    public static final int PERMISSION_REQUEST_CAMERA = 1;


    private static final int PERMISSION_REQUEST_CODE = 1;  //请求码

    /**
     * When this is 1, decodeRegion adds a vertical mirror after its 90-degree rotation. Any other
     * value only rotates.
     */
    private int flipMode = 0; // 图片翻转标识

    /**
     * Set by saveJpegData from a bounds-only decode, then read by decodeRegion for the full-image
     * rect and the rotation pivot. saveJpegData must therefore set them before decodeRegion runs.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Used as the page name for the analytics start and end calls in onResume and onPause.
     */
    protected String logTag = "BaseActivity";

    private ImageView captureButton; // 拍摄按钮
    private TextView cancelView; // 取消
    private TextView okButton; // 确定
    private Panel previewPanel; // 可滑动的预览容器
    private HorizontalScrollView previewScroll; // 显示预览的横向滚动容器
    private LinearLayout photoSwitchLayout; // 显示缩略图的布局容器
    private LinearLayout previewContainer; // 放置缩略图的容器
    private ImageView indicatorImage; // 指示按钮
    private ImageView flashButton; // 闪灯按钮
    private RelativeLayout rootLayout; // 根容器
    private ImageView albumButton;
    // camera
    private CameraPreview cameraPreview;
    private FrameLayout previewLayout;

    /**
     * Holds the photo paths in display order. It is shared by the capture callback, the thumbnail
     * handlers, the preview screen and the final result. Thumbnails are tagged with their path, so
     * removal and lookup go by value, not by index.
     */
    public ArrayList<String> selectedPhotos = new ArrayList<>();
    /**
     * Only read and written through isClickable and setClickable.
     */
    private boolean clickable = true;

    private int cameraPermissionState; // 相机权限

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        // 全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_custom_camera);

        selectedPhotos.clear();
        initViews();
        setListeners();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.layout);
        captureButton = (ImageView) findViewById(R.id.camera_capture);
        flashButton = (ImageView) findViewById(R.id.iv_opencameraflash);
        albumButton = (ImageView) findViewById(R.id.iv_open_camera_album);
        previewLayout = (FrameLayout) findViewById(R.id.camera_preview_layout);
        cancelView = (TextView) findViewById(R.id.camera_cancel);
        okButton = (TextView) findViewById(R.id.camera_ok);
        photoSwitchLayout = (LinearLayout) findViewById(R.id.photo_switch);
        previewScroll = (HorizontalScrollView) findViewById(R.id.horiz_priview);
        previewPanel = (Panel) findViewById(R.id.rl_photo_preview);
        previewContainer = (LinearLayout) findViewById(R.id.ll_horiz_preview);
        indicatorImage = (ImageView) findViewById(R.id.indicator_img);
    }

    private void setListeners() {

        // With an empty list this sets the plain label and hides the thumbnail strip before any
        // photo exists.
        updateConfirmButton();

        if (selectedPhotos == null) {
            selectedPhotos = new ArrayList<>();
            photoSwitchLayout.setVisibility(View.INVISIBLE);
        }


        captureButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        okButton.setOnClickListener(this);
        flashButton.setImageResource(R.drawable.photo_flash_auto);
        flashButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);

        // Creating the camera waits for the permission, either right away or from the permission
        // callback.
        requestCameraPermission();

        // Swaps the arrow icon as the panel opens or closes. initCamera later installs a listener
        // that does the same thing.
        previewPanel.setOnPanelListener(new Panel.OnPanelListener() {
            @Override
            public void onPanelClosed(Panel panel) {
                indicatorImage.setImageResource(R.drawable.photo_up);
            }

            @Override
            public void onPanelOpened(Panel panel) {
                indicatorImage.setImageResource(R.drawable.photo_down);
            }
        });
    }

    private void requestCameraPermission() {
        cameraPermissionState = PermissionUtils.cameraPermissionCheck(this);
        if (cameraPermissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);

        } else {
            initCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                // An interrupted request comes back with empty result arrays, which counts here as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initCamera();
                } else {
                    // After a denial, cameraPreview stays null, so the capture and flash buttons
                    // do nothing.
                    ToastUtils.showToast("相机授权被拒绝");
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initCamera() {
        cameraPreview = new CameraPreview(this);
        previewLayout.addView(cameraPreview);
        cameraPreview.setFileCallBack(
                new CameraPreview.FileCallBack() {
                    @Override
                    public void onPictureSaved(final String file) {
                        // A path that is already selected is ignored, so a repeated callback adds
                        // no second thumbnail.
                        if (!selectedPhotos.contains(file)) {
                            selectedPhotos.add(file);
                            updateConfirmButton();

                            // pos is the photo's 0-based index when the thumbnail is built.
                            // "position" is looked up from the path when the thumbnail is tapped.
                            addPreviewItem(file, selectedPhotos.size() - 1);
                        }
                    }

                    @Override
                    public void onFlashModeChanged(String flashModel) {
                        // Maps the camera's flash mode string to an icon. A string other than on,
                        // auto or off leaves the icon unchanged.
                        if (flashModel.equals("on")) {
                            flashButton.setImageResource(R.drawable.photo_flash_selector);
                        } else if (flashModel.equals("auto")) {
                            flashButton.setImageResource(R.drawable.photo_flash_auto_selector);
                        } else if (flashModel.equals("off")) {
                            flashButton.setImageResource(R.drawable.photo_flash_close_selector);
                        } else if (flashModel.equals("off")) {
                            flashButton.setImageResource(R.drawable.photo_flash_close_selector);
                        }
                    }
                }
        );

        previewPanel.setOnPanelListener(new Panel.OnPanelListener() {
            @Override
            public void onPanelClosed(Panel panel) {
                indicatorImage.setImageResource(R.drawable.photo_up);
            }

            @Override
            public void onPanelOpened(Panel panel) {
                indicatorImage.setImageResource(R.drawable.photo_down);
            }
        });
    }

    private void updateConfirmButton() {
        // Shows the count in the label, so three photos give "确定(3)". The thumbnail strip is
        // visible only while the list is not empty.
        if (selectedPhotos != null && selectedPhotos.size() > 0) {
            okButton.setText("确定(" + selectedPhotos.size() + ")");
            okButton.invalidate();

            if (selectedPhotos.size() == 0) {
                photoSwitchLayout.setVisibility(View.INVISIBLE);
            } else {
                photoSwitchLayout.setVisibility(View.VISIBLE);
            }
        } else {
            okButton.setText("确定");
            okButton.invalidate();
            photoSwitchLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds one removable thumbnail tagged with its path and appends it to previewContainer. The
     * pos argument reaches bindPreviewClick, but the tap handler finds the position by path.
     */
    private void addPreviewItem(String srcPath, final int pos) {
        final DeleteablePhotoView deleteablePhotoView = new DeleteablePhotoView(this);
        deleteablePhotoView.setTag(srcPath);
        // 添加到容器中
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // These margins are in pixels, not dp.
        layoutParams.bottomMargin = 2;
        layoutParams.topMargin = 2;
        layoutParams.leftMargin = 4;
        deleteablePhotoView.setLayoutParams(layoutParams);

        final ImageView scalePreview = deleteablePhotoView.getScalePreview();
        final ImageButton deletePreview = deleteablePhotoView.getDeletePreview();

        //显示缩略图
        Bitmap bitmap = BitmapUtil.decodeSampledBitmap(context, srcPath,
                DensityUtil.dip2px(context, 70f), DensityUtil.dip2px(context, 70f));
        scalePreview.setImageBitmap(bitmap);
        bindPreviewClick(scalePreview, srcPath, pos);
        deletePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 将模板容器从大容器中删除掉
                LinearLayout ll = (LinearLayout) deletePreview
                        .getParent().getParent().getParent();
                ll.removeView(deleteablePhotoView);

                // Removes by the path tag, so the right entry goes even after earlier deletions
                // have shifted the indexes.
                String tagPath = (String) deleteablePhotoView.getTag();
                if (tagPath != null && selectedPhotos.contains(tagPath)) {
                    selectedPhotos.remove(tagPath);
                    updateConfirmButton();
                }
                // Closes the panel once the last photo is removed.
                if (selectedPhotos.isEmpty()) {
                    hidePreviewPanel();

                }
            }
        });

        previewContainer.addView(deleteablePhotoView);
    }

    private void hidePreviewPanel() {
        if (previewPanel.isOpen()) {
            previewPanel.setOpen(false, true);
        }
    }

    /**
     * 添加预览的监听方法
     */
    private void bindPreviewClick(final ImageView scalePreview, String srcPath, final int pos) {
        // The position is looked up from the path tag when tapped. The whole current list travels
        // with it to the preview screen.
        scalePreview.setTag(srcPath);
        scalePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到预览activity
                Intent intent = new Intent(CameraActivity.this, PhotoScanActivity.class);
                // Sends the whole current list. With [a, b, c], deleting a and then tapping b's
                // thumbnail sends position 0.
                intent.putExtra("images", selectedPhotos);
                intent.putExtra("position", selectedPhotos.indexOf(v.getTag()));
                intent.putExtra("isdel", true); // 显示缩减按钮标记
                // Request 4148 comes back in onActivityResult, which reads the edited list from
                // "M_LIST".
                startActivityForResult(intent, 4148);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_opencameraflash: {
                if (cameraPreview != null) {
                    // The icon is not changed here. It changes when CameraPreview reports the new
                    // mode through onFlashModeChanged.
                    cameraPreview.toggleFlashMode();
                }
                break;
            }

            case R.id.iv_open_camera_album: {
                Intent intent_album = new Intent(CameraActivity.this, PhotosActivity.class);
                startActivityForResult(intent_album, REQUEST_ALBUM);
                break;
            }
            case R.id.camera_capture:
                if (cameraPreview != null) {
                    // The saved file's path comes back later through onPictureSaved.
                    cameraPreview.focusAndTakePicture();
                }
                break;
            case R.id.camera_cancel:
                // No result is set here, so the caller receives RESULT_CANCELED.
                finish();
                break;
            case R.id.camera_ok:
                // Returns the current list under "filelist", even when it is empty.
                Intent intent_ok = new Intent();
                intent_ok.putStringArrayListExtra("filelist", selectedPhotos);
                setResult(RESULT_OK, intent_ok);
                finish();
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ALBUM:
                if (data != null) {
                    // Album paths are appended without the duplicate check used for captures. All
                    // thumbnails are then rebuilt so each pos matches its index: 2 existing photos
                    // plus 3 picked ones give thumbnails 0 to 4.
                    ArrayList<String> list = data.getStringArrayListExtra("photos");
                    if (list != null && list.size() > 0) {
                        selectedPhotos.addAll(list);
                        previewContainer.removeAllViews();
                        for (int i = 0; i < selectedPhotos.size(); i++) {
                            addPreviewItem(selectedPhotos.get(i), i);
                        }
                        photoSwitchLayout.setVisibility(View.VISIBLE);
                        updateConfirmButton();
                        if (selectedPhotos.isEmpty()) {
                            hidePreviewPanel();
                        }
                    }
                }
                break;
            // 操作预览图片的返回
            case 4148:
                if (data != null) {
                    // The preview screen's list replaces the selection completely.
                    // updateConfirmButton runs after the forced VISIBLE, so an empty list still
                    // ends with the strip hidden and the panel closed.
                    ArrayList<String> filePath = data.getStringArrayListExtra("M_LIST");
                    if (filePath != null) {
                        selectedPhotos.clear();
                        selectedPhotos.addAll(filePath);
                        previewContainer.removeAllViews();
                        for (int i = 0; i < selectedPhotos.size(); i++) {
                            addPreviewItem(selectedPhotos.get(i), i);
                        }
                        photoSwitchLayout.setVisibility(View.VISIBLE);
                        updateConfirmButton();
                        if (selectedPhotos.isEmpty()) {
                            hidePreviewPanel();
                        }
                    }

                }
                break;
            case 4102:
                if (data != null) {
                    // Appends without rebuilding, so this batch's pos values start again at 0.
                    // Taps are still correct because they look up the position by path.
                    ArrayList<String> list = data.getStringArrayListExtra("photos");
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            selectedPhotos.add(list.get(i));
                            addPreviewItem(list.get(i), i);
                        }
                        photoSwitchLayout.setVisibility(View.VISIBLE);
                        updateConfirmButton();
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets touch events continue to the view's own handlers.
        return false;
    }

    /**
     * Returns null if decoding throws and an empty string if decoding works but saving fails.
     * Otherwise it returns the saved file's absolute path.
     */
    public String saveJpegData(byte[] src) {
        long t0 = System.currentTimeMillis();
        String pathName = null;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only the width and height, without allocating pixel memory.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(src, 0, src.length, opt);
        imageWidth = opt.outWidth;
        imageHeight = opt.outHeight;

        opt.inJustDecodeBounds = false;
        // The rect covers the whole image, so the region decode gives back the full photo.
        Rect rect = new Rect(0, 0, imageWidth, imageHeight);
        Bitmap bitmap = null;
        try {
            bitmap = decodeRegion(src, rect);
            pathName = "";
        } catch (Exception e) {
            return pathName;
        }
        try {
            pathName = saveBitmap(bitmap);
        } catch (Exception e) {
            // the path stays empty when saving fails
        }
        long t1 = System.currentTimeMillis();
        Logger.d("=========use Time: " + (t1 - t0), new Object[0]);

        // Recycled once saving has been tried. The bitmap cannot be used after this call.
        bitmap.recycle();

        return pathName;
    }

    /**
     * 保存bitmap图片
     */
    public static String saveBitmap(Bitmap croppedImage)
            throws FileNotFoundException, IOException {
        // Creates the cache folder when it is missing. The file name is DateUtils.getTimeString()
        // followed by ".jpg".
        String path = AppConfig.getCameraFileCache();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        String fileName = generateFileName();
        File croppedImageFile = new File(file, fileName);
        FileOutputStream fileOutStream = new FileOutputStream(croppedImageFile);
        try {
            // Quality 80 on a scale of 0 to 100. The finally block closes the stream even if
            // compress or flush throws.
            croppedImage.compress(Bitmap.CompressFormat.JPEG, 80,
                    fileOutStream);
            fileOutStream.flush();
        } finally {
            fileOutStream.close();
        }
        return croppedImageFile.getAbsolutePath();
    }

    private static String generateFileName() {
        String fileName = DateUtils.getTimeString();
        fileName += ".jpg";
        return fileName;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    private Bitmap decodeRegion(byte[] src, Rect rect) {
        // Requests garbage collection before the large full-image allocation below.
        System.gc();
        Bitmap bitmap = null;

        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(
                    new ByteArrayInputStream(src), false);

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTempStorage = new byte[100 * 1024];
                // RGB_565 uses 2 bytes per pixel instead of 4. A 4000x3000 photo takes about 24 MB
                // instead of 48 MB.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                bitmap = decoder.decodeRegion(rect, options);
            } catch (IllegalArgumentException e) {
                // an invalid region leaves the bitmap null
            } finally {
                // Frees the native decoder whether or not the region decode succeeded.
                decoder.recycle();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Matrix matrix = new Matrix();
        // createBitmap sizes its result to the rotated bounds, so a 4000x3000 decode comes out as
        // 3000x4000 whatever the pivot.
        matrix.setRotate(90, imageWidth / 2, imageHeight / 2);
        if (flipMode == 1) {
            // The vertical mirror is applied after the rotation, because postScale appends to the
            // matrix.
            matrix.postScale(1, -1);
        }

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth,
                imageHeight, matrix, true);
        // createBitmap can return the source bitmap itself. Recycling only a distinct source keeps
        // the returned bitmap usable.
        if (newBitmap != bitmap) {
            bitmap.recycle();
        }
        return newBitmap;
    }

    /**
     * 页面切换到前台
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The page start here pairs with the page end in onPause, both under logTag.
        UmengAnalyticsUtils.onPageStart(logTag); //统计方法
        UmengAnalyticsUtils.onResume(this);
    }

    /**
     * 页面切换到后台
     */
    @Override
    protected void onPause() {
        super.onPause();
        UmengAnalyticsUtils.onPageEnd(logTag); //统计方法
        UmengAnalyticsUtils.onPause(this);
    }


}
