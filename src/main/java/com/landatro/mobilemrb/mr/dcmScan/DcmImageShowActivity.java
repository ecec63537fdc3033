/*
 * Displays a study's DICOM images as a series of groups. It fetches the group list for the study,
 * then fetches the file and image list for the selected group. Each group's images are flattened
 * into one list that is handed to DicomShowSurfaceView. The seek bar, the previous, next and play
 * buttons, the tag panel and the group popup all drive that view and read back from it. Two fields
 * tie these together: currentGroupIndex and currentDisplayPos. Thumbnails and upcoming images are
 * downloaded in the background into the app cache directory, one file per rowkey, named rowkey
 * plus ".jpg".
 */
package com.landatro.mobilemrb.mr.dcmScan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.jhlibrary.view.Panel;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.TokenVo;
import com.landatro.mobilemrb.common.vo.DcmFileInfo;
import com.landatro.mobilemrb.common.vo.DcmGroupInfo;
import com.landatro.mobilemrb.common.vo.DcmImg;
import com.landatro.mobilemrb.common.vo.DcmTag;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.utils.DeviceInfoUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.zhuxing.frame.view.seekbar.HorizontalListView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Dicom 图片展示
 */
public class DcmImageShowActivity extends BaseActivity implements OnActivityMovementListener, View.OnClickListener {

    private static String TAG = "DicomImageShowActivity";
    private Context mActivity;
    private ImageButton previousBtn; //前一张按钮
    private ImageButton nextBtn;     // 后一张按钮
    private ImageButton playSetBtn;  // 播放、暂停按钮
    private TextView tagPatientName;  // 患者姓名
    private TextView tagWindowWidth;  // 窗宽
    private TextView tagWindowLoc; //窗位
    private TextView tagDicom;//图片张数
    private TextView tagPicDate;  // 图片日期
    private TextView tagPicTime;  // 图片时间
    private TextView tagMrn; // 住院号
    private TextView tagPicSize; // 图片尺寸
    private Panel tagPanel;
    private ImageView tipIcon;
    private LinearLayout tagContent;
    private LinearLayout customProgressView; // 自定义的进度条
    private SeekBar seekBar; //进度条
    private ImageView playSetIcon; //中间播放、暂停图标
    private TextView imgPosView; //图片位置
    private LinearLayout bottomLine; //缩略图、进度条部分
    private TextView dicomIndicator; //影像指示

    /**
     * Created once in initGestureDetector and fed every touch from dispatchTouchEvent, so it must
     * exist before the first touch arrives.
     */
    GestureDetector mGestureDetector;

    /**
     * While true, every touch goes to the back-gesture detector before normal dispatch.
     */
    private boolean mNeedBackGesture = true;

    HorizontalListView horizontalListView;//Horizontal listview of images.

    private PopupWindow mMorePopupWindow;

    private DicomShowSurfaceView mySurfaceView;
    private boolean TOUCHSTATUS = false;
    private TitleBarView title_bar;

    /**
     * Message code that makes the handler redraw the "position/total" label for the image being
     * shown.
     */
    private static final int SHOW_DCM_IMG_NUM = 1;

    /**
     * Request code whose result carries a "groupIndex" extra and switches the displayed group in
     * onActivityResult.
     */
    private static final int REQUEST_DCM_GROUP_CODE = 0x1000;

    private static final int UPDATE_DCM_TAG = 4097;

    private static final int SHOW_NET_TRAFFIC = 4098;

    /**
     * Message code that makes the handler stop playback on the surface view.
     */
    private static final int STOP_VIDEL = 4114;

    private DicomDisplayAdapter dicomDisplayAdapter;

    /**
     * Groups returned by the server for this study. It stays null until the first request
     * succeeds, and every group-switching path checks for that.
     */
    private ArrayList<DcmGroupInfo> dcmGroupList = null;

    // 应该展示的组的位置
    private int currentGroupIndex = 0;

    /**
     * The group being shown. Its file list is filled in lazily by getDcmFileByserialIdFromServer
     * and then kept on the group object.
     */
    private DcmGroupInfo currentDcmGroup;
    /**
     * Identifies the study. It is read from the saved state or the launching intent, and supplies
     * the hospital number and accession number for every request.
     */
    private DocIndex docIndex;

    /**
     * Zero-based index of the image shown within the flattened list of the current group. The
     * surface view updates it during playback, and picking a group in the popup resets it to 0.
     */
    private int currentDisplayPos = 0;

    /**
     * Callbacks from the surface view. They keep the play button image, the seek bar and the
     * position label in step with playback, and they step between groups when the view asks. The
     * null checks on playSetBtn are there because onDestroy clears that field.
     */
    private DicomShowSurfaceView.AnimationStatusChangeListener animationStatusChangeListener = new DicomShowSurfaceView.AnimationStatusChangeListener() {
        @Override
        public void animationStatusChange(int status) {
            if (status == DicomShowSurfaceView.PLAY_STATUS && playSetBtn != null) {
                playSetBtn.setImageResource(R.drawable.play_icon_selector);
            } else if (playSetBtn != null) {
                playSetBtn.setImageResource(R.drawable.stop_icon_selector);
            }
        }

        @Override
        public void currentPosChange(int currentPos) {
            // Moving the seek bar here also runs onProgressChanged, so prefetching can start from
            // playback as well as from dragging.
            seekBar.setProgress(currentPos);
            currentDisplayPos = currentPos;
            Message message = Message.obtain();
            message.what = SHOW_DCM_IMG_NUM;
            handler.sendMessage(message);

        }

        @Override
        public void previousDicomGroup() {
            if (dcmGroupList != null) {
                // At index 0 the group stays the same and only a toast is shown. The same holds in
                // nextDicomGroup at index size - 1.
                if (currentGroupIndex - 1 >= 0) {
                    currentGroupIndex = currentGroupIndex - 1;
                    currentDcmGroup = dcmGroupList.get(currentGroupIndex);
                    handleDcmFileInfo();
                } else {
                    ToastUtils.showToast("当前已是第一张");
                }

            }
        }

        @Override
        public void nextDicomGroup() {
            if (dcmGroupList != null) {
                if (currentGroupIndex + 1 < dcmGroupList.size()) {
                    currentGroupIndex = currentGroupIndex + 1;
                    currentDcmGroup = dcmGroupList.get(currentGroupIndex);
                    handleDcmFileInfo();
                } else {
                    ToastUtils.showToast("当前已是最后一张");
                }

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutView());

        mActivity = this;

        setStateBarTranslucent(android.R.color.black);

        // The order matters: the layout must be set before initWidget finds views, and title_bar
        // must exist before initTitleBar.
        initWidget();
        initTitleBar();

        // docIndex must be set before the server request and before initData passes it to the
        // surface view.
        setSaveInstanceState(savedInstanceState);

        getDcmGroupInfoByServer();

        initData();
        initListener();
        initGestureDetector();

        // Creates dicomDisplayAdapter. The title bar's right-hand tap handler depends on it, but
        // that handler can only fire after onCreate has returned.
        initMorePopupwindow();

    }

    /**
     * Prefers the saved bundle and falls back to the intent extras. Both paths look up the same
     * "docIndex" key, so launching without that extra leaves docIndex null and no request is made.
     */
    public void setSaveInstanceState(Bundle instanceState) {
        if (instanceState != null) {
            docIndex = (DocIndex) instanceState.getSerializable("docIndex");
        } else {
            docIndex = (DocIndex) getIntent().getExtras().getSerializable("docIndex");
        }
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_medicine_imagevideo;
    }

    @Override
    public void initWidget() {
        title_bar = (TitleBarView) findViewById(R.id.title_bar);
        title_bar.setTitleBarBackGroundColor(getResources().getColor(android.R.color.black));
        mySurfaceView = (DicomShowSurfaceView) findViewById(R.id.dicom_img_show);
        previousBtn = (ImageButton) findViewById(R.id.previous);
        nextBtn = (ImageButton) findViewById(R.id.next);
        playSetBtn = (ImageButton) findViewById(R.id.play_set);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        tagPatientName = (TextView) findViewById(R.id.tag_patient_name);
        tagPicDate = (TextView) findViewById(R.id.tag_pic_date);
        tagPicTime = (TextView) findViewById(R.id.tag_pic_time);
        tagMrn = (TextView) findViewById(R.id.tag_patient_mrn);
        tagPicSize = (TextView) findViewById(R.id.tag_pic_size);
        tagWindowWidth = (TextView) findViewById(R.id.tag_window_width);
        tagWindowLoc = (TextView) findViewById(R.id.tag_window_loc);
        tagDicom = (TextView) findViewById(R.id.tag_dicom);
        tagPanel = (Panel) findViewById(R.id.tags_panel);
        tipIcon = (ImageView) findViewById(R.id.tip_icon);

        tagContent = (LinearLayout) findViewById(R.id.show_section);

        customProgressView = (LinearLayout) findViewById(R.id.custom_progress);

        imgPosView = (TextView) findViewById(R.id.img_pos);

        playSetIcon = (ImageView) findViewById(R.id.play_set_icon);

        bottomLine = (LinearLayout) findViewById(R.id.bottom_line);

        dicomIndicator = (TextView) findViewById(R.id.dicom_indicator);
    }

    /**
     * The first of two chained requests. It loads every group for the study, then requests file
     * details for the group at currentGroupIndex, which is 0 on first load.
     */
    private void getDcmGroupInfoByServer() {
        if (docIndex != null) {
            HttpHelper.get(UrlWrapper.getRequestUrl("/app/dcm/getSerialIdGroup##1.0.0##", new String[]{"hospitalNo", "imageAccNo"}, new String[]{docIndex.getHospitalNo(), docIndex.getImageAccNo()}), new BaseEntryResponse() {
                @Override
                public void onStart() {
                    super.onStart();
                    customProgressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void success(BaseEntry baseEntry) {
                    super.success(baseEntry);
                    dcmGroupList = (ArrayList<DcmGroupInfo>) JSON.parseArray(baseEntry.getData(), DcmGroupInfo.class);
                    // Both a null result and an empty list lead to a dialog that cannot be
                    // cancelled. Its only button finishes the activity.
                    if (dcmGroupList == null || dcmGroupList.size() <= 0) {
                        customProgressView.setVisibility(View.GONE);
                        new AlertDialog.Builder(DcmImageShowActivity.this).setCancelable(false).setMessage("暂无影像资料").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).show();

                    } else {
                        // The progress view is not hidden on this branch. It stays visible until
                        // the file-info request that follows completes.
                        currentDcmGroup = dcmGroupList.get(currentGroupIndex);
                        // 后台下载每组的缩略图到缓存目录
                        for (DcmGroupInfo info : dcmGroupList) {
                            // One plain thread per group downloads that group's thumbnail into the
                            // cache. The file is named after the thumbnail rowkey, presumably so
                            // that the group popup can read it.
                            String url = UrlWrapper.getRequestUrl("/app/dcm/image/stream",new String[]{"docrowkey","hospitalNo"},new String[]{info.getThumbnailRowkey(),docIndex.getHospitalNo()});
                            new Thread(){
                                @Override
                                public void run() {
                                    getPicture(url,info.getThumbnailRowkey());

                                }
                            }.start();


                        }
                        // Non-empty lists reach this point, so this check only guards against a
                        // null element in the list.
                        if (currentDcmGroup != null) {
                            getDcmFileByserialIdFromServer();
                        }


                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                    // On failure the screen is left empty, with no dialog and no retry.
                    customProgressView.setVisibility(View.GONE);
                }
            });

        }

    }

    /**
     * Loads the files and images of currentDcmGroup. currentDcmGroup must be non-null because it
     * is dereferenced to build the URL.
     */
    private void getDcmFileByserialIdFromServer() {
        if (docIndex != null) {
            HttpHelper.get(UrlWrapper.getRequestUrl("/app/dcm/getSerialIdDcmInfo##1.0.0##", new String[]{"hospitalNo", "imageAccNo", "serialId"}, new String[]{docIndex.getHospitalNo(), docIndex.getImageAccNo(), currentDcmGroup.getSerialId()}), new BaseEntryResponse() {
                @Override
                public void onStart() {
                    super.onStart();
                    customProgressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void success(BaseEntry baseEntry) {
                    super.success(baseEntry);
                    // The same dialog is shown for an empty result here as in
                    // getDcmGroupInfoByServer.
                    customProgressView.setVisibility(View.GONE);
                    List<DcmFileInfo> dcmFileInfos = JSON.parseArray(baseEntry.getData(), DcmFileInfo.class);
                    if (dcmFileInfos == null || dcmFileInfos.size() <= 0) {
                        new AlertDialog.Builder(DcmImageShowActivity.this).setCancelable(false).setMessage("暂无影像资料").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).show();
                    } else {
                        // The list is cached on the group object. The handleDcmFileInfo call that
                        // follows then takes its non-null branch, so the request is not repeated,
                        // and revisiting this group later needs no server call.
                        currentDcmGroup.setDcmFileInfos(dcmFileInfos);
                        handleDcmFileInfo();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                    customProgressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Wires the surface view and the controls. The seek bar's progress is the zero-based image
     * index within the current group.
     */
    private void initData() {
        mySurfaceView.setDcmIndex(docIndex);
        mySurfaceView.setStatusChangeListener(animationStatusChangeListener);
        previousBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        playSetBtn.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The play state is passed through as a flag, so jumping to a position while
                // paused does not start playback.
                if (mySurfaceView.getCurrentPlayStatus() == DicomShowSurfaceView.PAUSE_STATUS) {
                    mySurfaceView.showBitmapByPos(progress, false);
                    Log.e("surfuceview", "暂停状态" + progress);
                } else {
                    mySurfaceView.showBitmapByPos(progress, true);
                    Log.e("surfuceview", "播放状态" + progress);

                }

                // 每前进10张，预取20张之后的图片
                if (progress % 10 == 0){
                    // Rebuilds the flattened image list of the group on every tenth position.
                    // Position 0 counts, so prefetching also runs when a group is first shown.
                    List<DcmImg> dcmImages = new ArrayList<DcmImg>();
                    if (currentDcmGroup != null && currentDcmGroup.getDcmFileInfos() != null
                            && currentDcmGroup.getDcmFileInfos().size() > 0 ) {
                        for (DcmFileInfo fileInfo : currentDcmGroup.getDcmFileInfos()) {
                            dcmImages.addAll(fileInfo.getDcmImgs());
                        }
                    }
                    if (dcmImages != null && dcmImages.size() > 0){
                        // This looks 20 images ahead. For example, at progress 30 in a group of
                        // 100 images it checks image 50, and if that image's cache file is missing
                        // it fetches images 50 to 59. At progress 90 the index would be 110, which
                        // is out of range, so nothing is fetched.
                        if (progress + 20 < dcmImages.size()) {
                            File f = new File(getCacheDir(), dcmImages.get(progress + 20).getImgRowkey() + ".jpg");

                            if (!f.exists()) {
                                setDcmImagesFor10(dcmImages,progress + 20);
                            }
                        }


                    }

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // This is set while the user drags the thumb and cleared when the drag ends.
                TOUCHSTATUS = true;
                Log.e("surfuceview", "开始状态");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TOUCHSTATUS = false;
            }
        });
    }

    /**
     * Opening the tag panel fills its fields from the image being shown at that moment. Closing it
     * only swaps the arrow icon.
     */
    private void initListener() {
        tagPanel.setOnPanelListener(new Panel.OnPanelListener() {
            @Override
            public void onPanelClosed(Panel panel) {
                tipIcon.setImageResource(R.mipmap.tip_dcm_tag_down);
            }

            @Override
            public void onPanelOpened(Panel panel) {
                tipIcon.setImageResource(R.mipmap.tip_dcm_tag_up);
                showTags();
            }
        });
        playSetIcon.setOnClickListener(this);

    }


    /**
     * Shows currentDcmGroup if its file list is loaded, and otherwise requests it; the request's
     * success calls back here. Every path that switches groups goes through this method.
     */
    private void handleDcmFileInfo() {
        if (currentDcmGroup != null) {
            if (currentDcmGroup.getDcmFileInfos() != null) {
                List<DcmImg> showImgs = new ArrayList<DcmImg>();
                for (DcmFileInfo fileInfo : currentDcmGroup.getDcmFileInfos()) {
                    showImgs.addAll(fileInfo.getDcmImgs());
                }
                // currentGroupImgNum counts the images across all files in the group. For example,
                // files of 5 and 8 images give 13.
                currentGroupImgNum = showImgs.size();

                // The thumbnail and seek bar strip is shown only when there is more than one image
                // to move between.
                if (currentGroupImgNum > 1) {
                    bottomLine.setVisibility(View.VISIBLE);
                } else {
                    bottomLine.setVisibility(View.GONE);
                }
                // Shows the one-based group position. For example, index 1 of 5 groups gives
                // "(2/5)".
                if (dcmGroupList != null && dcmGroupList != null && title_bar != null) {
                    title_bar.setTitleText("影像报告（" + (currentGroupIndex + 1) + "/" + dcmGroupList.size() + "）");
                    title_bar.setTitleTextWhiteColor();
                }
                // Closes the tag panel with animation, because its fields still describe the
                // previous group.
                if (tagPanel.isOpen()) {
                    tagPanel.setOpen(false, true);
                }
                Message message = Message.obtain();
                message.what = SHOW_DCM_IMG_NUM;
                handler.sendMessage(message);


                // Loads the new images into the surface view and resets the seek bar to 0.
                setShowDcmFileInfo(showImgs);
            } else {
                getDcmFileByserialIdFromServer();
            }
        }


    }

    /**
     * Image count of the current group, set in handleDcmFileInfo and used as the denominator of
     * the position label.
     */
    private int currentGroupImgNum;

    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_DCM_IMG_NUM:
                    imgPosView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Java adds left to right, so currentDisplayPos + 1 is computed as a
                            // number before the string is joined. Position 0 of 12 images shows
                            // "1/12".
                            imgPosView.setText(currentDisplayPos + 1 + "/" + currentGroupImgNum);
                        }
                    });
                    break;
                // This is the last case in the switch, so it needs no break.
                case STOP_VIDEL:
                    mySurfaceView.startAnimation(false);
            }
        }
    };

    private void setShowDcmFileInfo(List<DcmImg> dcmImgs) {
        if (dcmImgs != null) {
            // The maximum is size - 1, so progress values map straight onto list indices 0 to size
            // - 1. A single image gives a maximum of 0.
            seekBar.setMax(dcmImgs.size() - 1);
            seekBar.setProgress(0);
            // State 0 means the view is busy. The progress view is shown and the play button is
            // disabled until any other state arrives.
            mySurfaceView.setMonSateChangeListener(new DicomShowSurfaceView.onSateChangeListener() {
                @Override
                public void setStateChange(int state) {
                    if (state == 0) {
                        customProgressView.setVisibility(View.VISIBLE);
                        if (playSetBtn != null) {
                            playSetBtn.setClickable(false);
                        }
                    } else {
                        customProgressView.setVisibility(View.GONE);
                        if (playSetBtn != null) {
                            playSetBtn.setClickable(true);
                        }
                    }

                }
            });
            // The images are set after the listener so that the first state change from this load
            // is delivered.
            mySurfaceView.setDcmImages(dcmImgs);
            mySurfaceView.setVisibility(View.VISIBLE);
            mySurfaceView.postInvalidate();
        }

    }

    /**
     * The listener receives this activity and calls doBack when it recognises a back swipe.
     */
    private void initGestureDetector() {
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(getApplicationContext(), new BackGestureListener(this));
        }
    }


    /** The screen's touches go to the back gesture first (a swipe right goes back). */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The expression short-circuits. When the detector consumes a touch,
        // super.dispatchTouchEvent is not called and the views never see that touch.
        return mNeedBackGesture && mGestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public void doBack() {
        onBackPressed();
    }


    /**
     * Handles the play, previous and next buttons. Stepping to another image first stops playback,
     * so the picture the user asked for is not replaced by the running animation.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.play_set:
                if (mySurfaceView.getCurrentPlayStatus() == DicomShowSurfaceView.PAUSE_STATUS) {
                    mySurfaceView.startAnimation(true);
                } else {

                    mySurfaceView.startAnimation(false);
                }
                break;
            case R.id.previous:

                mySurfaceView.startAnimation(false);  //stop
                mySurfaceView.previousBitmap(); // show previous dicom

                break;
            case R.id.next:

                mySurfaceView.startAnimation(false); // stop
                mySurfaceView.nextBitmap();   // show next dicom

                break;
            default:

                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_DCM_GROUP_CODE:
                if (data != null && dcmGroupList != null) {
                    // The index is taken from the result without a range check, so it must be a
                    // valid position in dcmGroupList.
                    currentGroupIndex = data.getExtras().getInt("groupIndex");
                    currentDcmGroup = dcmGroupList.get(currentGroupIndex);
                    handleDcmFileInfo();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Stops the surface view's thread before the references are dropped. It then detaches each
     * button background from its view, replaces the layout with an empty one and asks for a
     * garbage collection before the base class runs.
     */
    @Override
    public void onDestroy() {
        if (mySurfaceView != null) {
            mySurfaceView.stopThread();
            mySurfaceView = null;
        }

        title_bar = null;

        // The cast assumes each button's background is a ColorDrawable. setCallback(null) unhooks
        // the drawable from the view it belonged to.
        ColorDrawable bd = (ColorDrawable) previousBtn.getBackground();
        previousBtn.setBackgroundResource(0);
        bd.setCallback(null);
        previousBtn = null;

        ColorDrawable bd2 = (ColorDrawable) nextBtn.getBackground();
        nextBtn.setBackgroundResource(0);
        bd2.setCallback(null);
        nextBtn = null;

        ColorDrawable bd3 = (ColorDrawable) playSetBtn.getBackground();
        playSetBtn.setBackgroundResource(0);
        bd3.setCallback(null);
        playSetBtn = null;


        setContentView(R.layout.view_null);
        System.gc();
        super.onDestroy();
    }


    /**
     * The left button closes the screen. The right-hand text opens the group popup once the group
     * list has loaded.
     */
    private void initTitleBar() {
        title_bar.setTitleText("影像报告");
        title_bar.setTitleTextWhiteColor();
        title_bar.setBtnLeft(R.mipmap.quit);
        title_bar.getBtnLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        title_bar.setRightText("全部影像");
        title_bar.setRightTextWhiteColor();
        title_bar.setTextRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the group list is null the tap does nothing. Otherwise playback is paused,
                // the adapter is refilled with the current groups and selection, and the popup
                // opens below the title bar.
                if (dcmGroupList != null) {
                    mySurfaceView.startAnimation(false);
                    dicomDisplayAdapter.addDatas(dcmGroupList,docIndex, currentGroupIndex);
                    dicomDisplayAdapter.setSelectPos(currentGroupIndex);
                    dicomDisplayAdapter.notifyDataSetChanged();
                    mMorePopupWindow.showAsDropDown(title_bar);

                }

            }
        });
    }

    /**
     * Finds which file holds the image being shown by subtracting file sizes from its one-based
     * position. With files of 5 and 8 images and currentDisplayPos 6, temp starts at 7. The first
     * file is too small, so temp becomes 2, and the second file is picked.
     */
    private void showTags() {
        if (currentDcmGroup != null && currentDcmGroup.getDcmFileInfos() != null) {
            List<DcmFileInfo> dcmFileInfos = currentDcmGroup.getDcmFileInfos();
            DcmFileInfo displayDcmFile = null;
            int temp = currentDisplayPos + 1;

            for (DcmFileInfo dcmFileInfo : dcmFileInfos) {
                if (dcmFileInfo.getDcmImgs() != null && dcmFileInfo.getDcmImgs().size() >= temp) {
                    displayDcmFile = dcmFileInfo;
                    break;
                }
                int i = 0;
                if (dcmFileInfo.getDcmImgs() != null) {
                    i = dcmFileInfo.getDcmImgs().size();
                }
                // A file whose image list is null counts as zero images, so the search moves past
                // it unchanged.
                temp -= i;
            }
            if (displayDcmFile != null) {
                DcmTag dcmTag = displayDcmFile.getTags();
                tagPatientName.setText(dcmTag.getPatientsName());
                tagPicDate.setText(dcmTag.getStudyDate());
                tagPicTime.setText(dcmTag.getStudyTime());
                // These two fields are always cleared, because no tag value is shown for them.
                tagMrn.setText("");
                tagPicSize.setText("");
                tagWindowWidth.setText(dcmTag.getWindowWidth());
                tagWindowLoc.setText(dcmTag.getWindowCenter());
            }
            int i = 0;
            if (dcmGroupList != null) {
                i = dcmGroupList.size();
            }
            // Shows the one-based group position rather than the image position, for example
            // "2/5".
            tagDicom.setText(currentGroupIndex + 1 + "/" + i);

        }

    }

    /**
     * Builds the popup that lists every group in a horizontal strip. Tapping an item switches to
     * that group, starting at its first image.
     */
    private void initMorePopupwindow() {
        View popupWindow = LayoutInflater.from(this).inflate(R.layout.popupwindow_medicine_imagevideo_more, null);
        horizontalListView = (HorizontalListView) popupWindow.findViewById(R.id.gallery);

        DeviceInfoUtil.getScreenWidth(this);

        // Initialize the adapter
        dicomDisplayAdapter = new DicomDisplayAdapter(this);
        // When onCreate reaches this point the group request is usually still running, so the
        // adapter may start with a null list. The title bar handler refills it before each
        // showing.
        dicomDisplayAdapter.addDatas(dcmGroupList,docIndex, currentGroupIndex);
        horizontalListView.setAdapter(dicomDisplayAdapter);
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMorePopupWindow.dismiss();
                // The position is reset before the switch, so the label and the tag panel refer to
                // the first image of the new group.
                currentDisplayPos = 0;
                currentGroupIndex = position;
                currentDcmGroup = dcmGroupList.get(currentGroupIndex);
                handleDcmFileInfo();
            }
        });

        // The popup is full width and 300 px high, and it takes focus.
        mMorePopupWindow = new PopupWindow(popupWindow,
                ViewGroup.LayoutParams.MATCH_PARENT, 300, true);
        // Together with the background drawable, this lets a touch outside the popup dismiss it.
        mMorePopupWindow.setOutsideTouchable(true);
        mMorePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mMorePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });

    }

    /**
     * Fetches a token first, then starts one download per image from currentpos up to, but not
     * including, the smaller of currentpos + 10 and the list size. For example, with 55 images and
     * currentpos 50, images 50 to 54 are fetched.
     */
    public void setDcmImagesFor10(List<DcmImg> dcmImages, int currentpos) {
        if (dcmImages != null && dcmImages.size() > 0) {
            HttpHelper.get(UrlWrapper.getRequestUrl("/app/token",
                    new String[0],
                    new String[0]),
                    new BaseEntryResponse("utf-8") {

                        @Override
                        public void success(BaseEntry baseEntry) {
                            TokenVo tokenVo = JSON.parseObject(
                                    baseEntry.getData(), TokenVo.class);

                            tokenVo.getToken();

                            int count;
                            if (currentpos + 10 <= dcmImages.size()) {
                                count = currentpos + 10;
                            } else {
                                count = dcmImages.size();
                            }


                            // count is never below currentpos when currentpos is within the list.
                            // The loop simply runs zero times when the two are equal.
                            if (currentpos <= count) {

                                for (int i = currentpos; i < count; i++) {

                                    DcmImg dimg = dcmImages.get(i);


                                    String url = UrlWrapper.getDcmImgStream(dimg.getImgRowkey(), docIndex.getHospitalNo());

                                    // Each task keeps its index and the list, so after decoding it
                                    // can name the cache file after that image's rowkey.
                                    new MYTaskImage(i, dcmImages).execute(new String[]{url});


                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers,
                                              Throwable throwable,
                                              String rawJsonData,
                                              BaseEntry errorResponse) {

                            super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        }
                    });
        }
    }
    /**
     * Downloads one image and writes it to the cache as rowkey plus ".jpg". The bitmap is decoded
     * in the background, and the file is written in onPostExecute, which AsyncTask runs on the
     * main thread.
     */
    class MYTaskImage extends AsyncTask<String, Void, Bitmap> {
        private int position;
        private List<DcmImg> dcmImages;

        public MYTaskImage(int pos, List<DcmImg> d) {
            position = pos;
            dcmImages = d;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns null for a non-200 status, for bytes that cannot be decoded, or for any
         * exception. The connection manager is shut down in every case.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {
            String path = urls[0];
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(path);
            Bitmap bitmap = null;

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);

                // Only a 200 response is decoded. Any other status leaves the bitmap null, so no
                // file is written.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    byte[] data = EntityUtils.toByteArray(httpEntity);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }

            } catch (Exception e) {

            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return bitmap;
        }

        /**
         * A null result writes nothing. The cache file check in onProgressChanged will then still
         * find the file missing and can fetch it again.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                return;
            }

            // An existing file with the same name is deleted first, so the newest download
            // replaces it.
            File f = new File(getCacheDir(), dcmImages.get(position).getImgRowkey() + ".jpg");
            if (f.exists()) {
                f.delete();
            }
            // An exception inside this try is only printed, and the stream is closed in finally.
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                // The image is encoded again as JPEG at quality 100, not saved as the bytes the
                // server sent.
                result.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        }
    }
    /**
     * Blocking download of one thumbnail. It runs on the threads started in
     * getDcmGroupInfoByServer and copies the response bytes unchanged into the cache as fileName
     * plus ".jpg".
     */
    private void getPicture(String urlStr, String fileName){
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = null;
            try {
                url = new URL(urlStr);
                HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
                // Connecting is limited to 5000 ms. No read timeout is set here.
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                // Any status other than 200 leaves no file behind, because the file is only opened
                // on this path.
                if(conn.getResponseCode() == 200){
                    is = conn.getInputStream();
                    File file = new File(getCacheDir(), fileName+".jpg");
                    // Opening a FileOutputStream truncates an existing file, so a thumbnail
                    // downloaded again replaces the old one.
                    if (!file.exists()){
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    // The body is copied in 1024-byte chunks until read returns -1 at the end of
                    // the stream.
                    while((len = is.read(buffer)) != -1){
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
            try {
                if(is != null)
                    is.close();
                if(fos != null)
                    fos.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
