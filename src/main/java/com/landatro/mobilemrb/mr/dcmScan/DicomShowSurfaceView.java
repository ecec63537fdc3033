/*
 * Shows a series of DICOM-derived images on a SurfaceView, with pan and pinch-zoom, stepping,
 * looped playback, and download of frames missing from the app cache directory. setDcmImages(list)
 * shows cached frames or starts a chain of MYTask downloads. Each MYTask saves one JPEG named
 * after the image rowkey and then starts the next, up to count, and starting playback near the
 * end. showCurrentBitmap decodes a cached file into mBitmap and draws it. When the file is absent
 * it posts REQUEST_BITMAP, and the handler pauses playback and restarts the download from
 * currentPos. A background thread running run() advances currentPos about every 200 ms while
 * isPlay holds. Gestures change mCenterX/mCenterY and mCurrentScale, and calcRect then
 * adjustCenter turn them into the source and destination rectangles.
 */
package com.landatro.mobilemrb.mr.dcmScan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Toast;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.vo.DcmImg;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.utils.ToastUtils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Also receives decoded bitmaps through onSyncLoadBitmap, which hands them to the handler for
 * drawing.
 */
public class DicomShowSurfaceView extends android.view.SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener, Runnable, DcmBitMapHelper.CurrentBitmapLoadListener {
    private static String TAG = "DicomShowSurfaceView";
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Measured in pixels per second, because ACTION_UP computes velocity over 1000 ms.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 1800;
    /**
     * Gesture modes: DRAG from the first finger down, ZOOM once a second finger lands more than 10
     * px away, NONE after any finger lifts.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM = 2;
    /**
     * Multiplying by this forces float division in the ratio calculations.
     */
    private static final float FLOAT_TYPE = 1.0f;
    /**
     * Message codes for handler: show a toast, draw a newly delivered bitmap, or re-download from
     * currentPos.
     */
    private static final int NULL_BITMAP = 1, DATA_BITMAP = 2, REQUEST_BITMAP = 3;
    private int mStatus = NONE;
    /**
     * Zoom is clamped to [MIN_ZOOM_SCALE, mCurrentMaxScale]; init raises the maximum to 6 whenever
     * it runs.
     */
    private static final float MAX_ZOOM_SCALE = 5.0f, MIN_ZOOM_SCALE = 1.0f;
    private float mCurrentMaxScale = MAX_ZOOM_SCALE;
    /**
     * Surface size in pixels, written by surfaceChanged and used by calcRect to fit the image.
     */
    int mSurfaceWidth, mSurfaceHeight;
    /**
     * Pixel size of the current bitmap; a change triggers init so geometry is recomputed.
     */
    int mImageWidth, mImageHeight;
    private float mCurrentScale = 1.0f;
    /**
     * Region of the bitmap to draw, in bitmap pixels.
     */
    private Rect mRectSrc = new Rect();
    /**
     * Screen region the source is scaled into, always centred on the surface.
     */
    private Rect mRectDes = new Rect();
    /**
     * Centre of the visible region in bitmap coordinates; adjustCenter keeps the region inside the
     * bitmap.
     */
    private int mCenterX, mCenterY;
    /**
     * Last touch point, replaced on every move so drags apply incremental offsets.
     */
    private PointF mStartPoint = new PointF();
    private float mStartDistance = 0.0f;
    private Bitmap mBitmap;
    private SurfaceHolder mSurHolder = null;
    private Thread thread;
    /**
     * Index into dcmImages of the frame shown; run() wraps it modulo the list size and skips
     * advancing when it is -1.
     */
    private int currentPos = 0;
    private boolean isStop = false;
    /**
     * Loop condition for the playback thread; clearing it ends run() after its current sleep.
     */
    private boolean isPlay = false;
    /**
     * Pacing flag for run(): showBitmap sets it after drawing so the next tick advances at once,
     * while a false value costs one extra 200 ms wait.
     */
    private boolean isChange = true;
    public static int PLAY_STATUS = 1;
    public static int PAUSE_STATUS = 2;

    private int currentPlayStatus = PAUSE_STATUS;

    private boolean isSwitchNext = false;

    private AnimationStatusChangeListener statusChangeListener;
    private List<DcmImg> dcmImages;
    private Context context;

    ArrayList<String> tempLoadRowKey = new ArrayList<String>();

    private VelocityTracker mVelocityTracker;

    /**
     * Set by the surface callbacks; showBitmap draws nothing while it is false.
     */
    private boolean isSurfaveCreated = false;

    private boolean isLoading = false;

    /**
     * Registers the view as its own surface callback and touch listener, so no drawing happens
     * before surfaceCreated.
     */
    public DicomShowSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mSurHolder = this.getHolder();
        mSurHolder.addCallback(this);
        mSurHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.setOnTouchListener(this);
    }


    /**
     * Supplies the hospital number sent with every download request, so it must be set before any
     * download starts.
     */
    private DocIndex docIndex;

    public void setDcmIndex(DocIndex docIndex){
        this.docIndex=docIndex;
    }
    //初始化
    private void init() {
        // Resets zoom to 1 and centres the view on the bitmap; this also overwrites any value
        // given to setMaxZoom.
        mCurrentMaxScale = 6.0f;
        mCurrentScale = 1.0f;
        mCenterX = mImageWidth / 2;
        mCenterY = mImageHeight / 2;
        calcRect();
    }

    /**
     * Shifts the source rectangle from calcRect back inside the bitmap without changing its size.
     * Example: bitmap width 512, source width 256, mCenterX 100; 100 - 128 < 0, so mCenterX
     * becomes 128 and the source spans 0 to 256.
     */
    private void adjustCenter() {
        int imageWidth = mRectSrc.right - mRectSrc.left;
        int imageHeight = mRectSrc.bottom - mRectSrc.top;
        // isSwitchNext records that a horizontal pan reached a bitmap edge; ACTION_UP clears it.
        if (mCenterX - imageWidth / 2 < 0) {
            mCenterX = imageWidth / 2;
            mRectSrc.left = 0;
            mRectSrc.right = imageWidth;
            isSwitchNext = true;
        } else if (mCenterX + imageWidth / 2 >= mImageWidth) {
            mCenterX = mImageWidth - imageWidth / 2;
            mRectSrc.right = mImageWidth;
            mRectSrc.left = mRectSrc.right - imageWidth;
            isSwitchNext = true;
        } else {
            mRectSrc.left = mCenterX - imageWidth / 2;
            mRectSrc.right = mRectSrc.left + imageWidth;
        }
        // Same clamping as above on the vertical axis, without setting isSwitchNext.
        if (mCenterY - imageHeight / 2 < 0) {
            mCenterY = imageHeight / 2;
            mRectSrc.top = 0;
            mRectSrc.bottom = imageHeight;
        } else if (mCenterY + imageHeight / 2 >= mImageHeight) {
            mCenterY = mImageHeight - imageHeight / 2;
            mRectSrc.bottom = mImageHeight;
            mRectSrc.top = mRectSrc.bottom - imageHeight;
        } else {
            mRectSrc.top = mCenterY - imageHeight / 2;
            mRectSrc.bottom = mRectSrc.top + imageHeight;
        }
    }

    //计算显示位图的大小
    private void calcRect() {
        //计算实际显示的rect
        float imageRatio = FLOAT_TYPE * mImageWidth / mImageHeight;
        // At scale 1 the image is fitted to the surface and keeps its aspect ratio. Example: a
        // 512x512 bitmap on a 1080x1920 surface gives ratios 1 and 0.5625, so width becomes 1080
        // and height 1080.
        float surfaceRatio = FLOAT_TYPE * mSurfaceWidth / mSurfaceHeight;

        int width = 0;
        int height = 0;
        if (imageRatio < surfaceRatio) {
            //图片宽度不足，调整宽度
            height = mSurfaceHeight;
            width = (int) (height * imageRatio);
        } else {
            //图片高度不足，调整高度
            width = mSurfaceWidth;
            height = (int) (width / imageRatio);
        }

        //如果进行了缩放
        if (mCurrentScale > 1) {
            // Zooming enlarges the destination until it fills the surface, then the zoom shows as
            // a smaller source region. Continuing the example at scale 2: the destination becomes
            // 1080x1920.
            width = Math.min(mSurfaceWidth, (int) (width * mCurrentScale));
            height = Math.min(mSurfaceHeight, (int) (height * mCurrentScale));
        } else {
            // Any scale at or below 1 is normalised to exactly 1.
            mCurrentScale = MIN_ZOOM_SCALE;
        }


        //目的rect在屏幕中居中
        mRectDes.left = (mSurfaceWidth - width) / 2;
        mRectDes.top = (mSurfaceHeight - height) / 2;
        mRectDes.right = mRectDes.left + width;
        mRectDes.bottom = mRectDes.top + height;

        //src的rect需要根据缩放情况计算出来，显示出缩放后裁剪效果
        //计算显示的区域
        float curImageRatio = FLOAT_TYPE * width / height;
        // The source takes the destination's aspect ratio so nothing is stretched. Example: the
        // destination ratio 0.5625 is below the image ratio 1, so width = 512 / 2 = 256 and height
        // = 256 / 0.5625 = 455.
        if (curImageRatio > imageRatio) {
            //根据图片高度计算
            height = (int) (mImageHeight / mCurrentScale);
            width = (int) (height * curImageRatio);
        } else {
            //根据图片宽度计算
            width = (int) (mImageWidth / mCurrentScale);
            height = (int) (width / curImageRatio);
        }

        // The source may extend past the bitmap here; the gesture paths call adjustCenter next to
        // clamp it.
        mRectSrc.left = mCenterX - width / 2;
        mRectSrc.top = mCenterY - height / 2;
        mRectSrc.right = mRectSrc.left + width;
        mRectSrc.bottom = mRectSrc.top + height;


    }

    //显示位图
    private void showBitmap() {
        // Draws under the class-wide lock shared with gestures and surfaceChanged. lockCanvas
        // returns null when no surface is available, and the resulting exception is caught and
        // printed.
        try {
            synchronized (DicomShowSurfaceView.class) {
                if (isSurfaveCreated) {
                    if (mBitmap != null) {
                        isChange = true;
                        Canvas c = getHolder().lockCanvas();
                        c.drawColor(Color.BLACK);
                        c.drawBitmap(mBitmap, mRectSrc, mRectDes, new Paint());
                        getHolder().unlockCanvasAndPost(c);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //处理拖动事件
    private void dragAction(MotionEvent event) {
        // Screen offsets are applied one-to-one to the centre in bitmap pixels; a finger moving 30
        // px right lowers mCenterX by 30.
        synchronized (DicomShowSurfaceView.class) {
            if (mBitmap != null) {
                PointF currentPoint = new PointF();
                currentPoint.set(event.getX(), event.getY());

                //计算偏移量
                int offsetX = (int) currentPoint.x - (int) mStartPoint.x;
                int offsetY = (int) currentPoint.y - (int) mStartPoint.y;

                // Storing the current point makes each move apply only the change since the
                // previous event.
                mStartPoint = currentPoint;
                mCenterX -= offsetX;
                mCenterY -= offsetY;

                calcRect();
                adjustCenter();
                showBitmap();
            }
        }
    }

    //缩放操作
    private void zoomAcition(MotionEvent event) {
        synchronized (DicomShowSurfaceView.class) {
            if (mBitmap != null) {
                //计算两点之间的距离
                float newDist = spacing(event);
                //计算缩放比例
                float scale = newDist / mStartDistance;

                mStartDistance = newDist;
                mCurrentScale *= scale;
                // Clamped after each step, so pinching past the limits does not build up beyond
                // them.
                mCurrentScale = Math.max(MIN_ZOOM_SCALE,
                        Math.min(mCurrentScale, mCurrentMaxScale));
                calcRect();

                adjustCenter();
                showBitmap();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking removes the pointer index bits so multi-touch actions match the constants below.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN://第一个点按上

                mStartPoint.set(event.getX(), event.getY());
                mStatus = DRAG;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                // A new tracker per gesture, so the velocity covers only this drag.
                mVelocityTracker = VelocityTracker.obtain();
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(event);
                } else {
                    Log.i(TAG, "Velocity tracker is null");
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN://第二个点之后按上
                float distance = spacing(event);
                // Spacing must exceed 10 px, which keeps the first zoom ratio from dividing by a
                // near-zero distance.
                if (distance > 10f) {
                    mStatus = ZOOM;
                    mStartDistance = distance;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStatus == DRAG) {
                    dragAction(event);
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(event);
                    }
                } else {
                    // Zoom needs a second pointer, because spacing reads pointer index 1.
                    if (event.getPointerCount() != 1) {
                        zoomAcition(event);
                    }
                }
                break;


            // Falls through, so lifting any finger ends the whole gesture and resets the mode to
            // NONE.
            case MotionEvent.ACTION_POINTER_UP:


            case MotionEvent.ACTION_UP:
                if (mStatus == DRAG) {

                    mVelocityTracker.addMovement(event);
                    // The 1000 ms unit gives velocity in pixels per second, matching
                    // SWIPE_THRESHOLD_VELOCITY.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vX = mVelocityTracker.getXVelocity();


                    PointF mlastPoint = new PointF();
                    mlastPoint.set(event.getX(), event.getY());

                    if (isSwitchNext && Math.abs(vX) > SWIPE_THRESHOLD_VELOCITY) {
                    }

                }
                mStatus = NONE;
                isSwitchNext = false;
                break;


        }
        // Always consumes the event, so this view receives the full gesture stream.
        return true;
    }

    /**
     * Euclidean distance between the first two pointers; it is only called once a second pointer
     * is down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Takes the new surface size and rebuilds the geometry for the current bitmap, if there is
     * one.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (DicomShowSurfaceView.class) {
            isSurfaveCreated = true;
            mRectDes.set(0, 0, width, height);
            mSurfaceHeight = height;
            mSurfaceWidth = width;

            if (mBitmap != null) {
                init();
                showBitmap();
            }
        }
        isChange = false;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaveCreated = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaveCreated = false;
    }

    /**
     * Each pass advances one frame and wraps at the end; a tick where nothing was drawn waits an
     * extra 200 ms. The loop ends once isPlay is false.
     */
    @Override
    public void run() {
        while (isPlay) {
            if (!isChange) {
                isChange = true;
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                continue;
            }
            isChange = false;

            try {
                synchronized (this) {

                    if (dcmImages != null && dcmImages.size() > 0 && currentPos != -1) {
                        // Wrap example: with 20 images, position 19 advances to 0.
                        currentPos = (currentPos + 1) % dcmImages.size();

                        showCurrentBitmap(currentPos);

                        if (statusChangeListener != null)
                            statusChangeListener.currentPosChange(currentPos);


                    }

                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The value lasts only until the next init, which sets 6.
     */
    public void setMaxZoom(float zoom) {
        mCurrentMaxScale = zoom;
    }

    /**
     * Passing true starts a new playback thread and reports PLAY_STATUS. Passing false clears
     * isPlay, so any running thread stops after its sleep, and reports PAUSE_STATUS.
     */
    public void startAnimation(boolean isPlay) {


        if (isPlay) {
            this.isPlay = true;
            isChange = true;
            thread = new Thread(this);
            thread.start();

            setCurrentPlayStatus(PLAY_STATUS);
            if (statusChangeListener != null) {
                statusChangeListener.animationStatusChange(PLAY_STATUS);
            }

        } else {
            this.isPlay = false;
            isChange = false;

            setCurrentPlayStatus(PAUSE_STATUS);
            if (statusChangeListener != null) {
                statusChangeListener.animationStatusChange(PAUSE_STATUS);

            }


        }

    }

    /**
     * Returns the last valid index, not the count: 20 images give 19, a null list gives 0, an
     * empty list gives -1.
     */
    public int getBitmapNum() {

        return dcmImages != null ? dcmImages.size() - 1 : 0;
    }

    public int getShowBitmapIndex() {
        return currentPos;
    }

    /**
     * A null list passes the bounds test, but showCurrentBitmap then draws nothing. With canPlay,
     * isPlay is set but no thread is started.
     */
    public void showBitmapByPos(int pos, boolean canPlay) {
        if (dcmImages == null || pos < dcmImages.size()) {
            if (canPlay) {

                this.isPlay = true;
                isChange = true;
                currentPos = pos;
                showCurrentBitmap(currentPos);
            } else {
                this.isPlay = false;
                isChange = false;
                setCurrentPlayStatus(PAUSE_STATUS);
                if (statusChangeListener != null) {
                    statusChangeListener.animationStatusChange(PAUSE_STATUS);
                }

                currentPos = pos;
                showCurrentBitmap(currentPos);


            }

        }

    }

    /**
     * At index 0 or outside the list, asks the listener for the previous image group; with no
     * listener it shows a toast.
     */
    public void previousBitmap() {
        if (currentPos != 0 && dcmImages != null && dcmImages.size() > 0 && currentPos < dcmImages.size()) {
            currentPos--;
            this.isPlay = false;
            setCurrentPlayStatus(PAUSE_STATUS);
            showCurrentBitmap(currentPos);

            if (statusChangeListener != null) {
                statusChangeListener.animationStatusChange(PAUSE_STATUS);

                statusChangeListener.currentPosChange(currentPos);
            }
        } else {
            if (statusChangeListener != null) {
                statusChangeListener.previousDicomGroup();
            } else {
                Toast.makeText(context, "当前为第一张", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Past the last index it asks the listener for the next group; a null or empty list does
     * nothing.
     */
    public void nextBitmap() {
        if (dcmImages != null && dcmImages.size() > 0) {
            int temp = currentPos + 1;
            if (temp < dcmImages.size()) {
                currentPos++;
                this.isPlay = false;
                showCurrentBitmap(currentPos);
                setCurrentPlayStatus(PAUSE_STATUS);
                if (statusChangeListener != null) {
                    statusChangeListener.animationStatusChange(PAUSE_STATUS);
                    statusChangeListener.currentPosChange(currentPos);
                }

            } else {
                if (statusChangeListener != null) {
                    statusChangeListener.nextDicomGroup();
                } else {
                    Toast.makeText(context, "当前为最后一张", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public int getCurrentPlayStatus() {
        return currentPlayStatus;
    }

    public void setCurrentPlayStatus(int currentPlayStatus) {
        this.currentPlayStatus = currentPlayStatus;
    }

    public AnimationStatusChangeListener getStatusChangeListener() {
        return statusChangeListener;
    }

    public void setStatusChangeListener(AnimationStatusChangeListener statusChangeListener) {
        this.statusChangeListener = statusChangeListener;
    }

    public interface AnimationStatusChangeListener {
        void animationStatusChange(int status);

        void currentPosChange(int currentPos);

        void nextDicomGroup();

        void previousDicomGroup();
    }

    public List<DcmImg> getDcmImages() {
        return dcmImages;
    }

    /**
     * Restarts at index 0 and shows the first frame if it is cached. Downloading from 0 starts
     * when either of the first two frames is missing, or when the only frame is missing.
     */
    public void setDcmImages(List<DcmImg> dcmImages) {

        this.dcmImages = dcmImages;
        currentPos = 0;
        if (dcmImages != null && dcmImages.size() > 0) {

            File f = new File(context.getCacheDir(), dcmImages.get(currentPos).getImgRowkey() + ".jpg");
            if (f.exists()) {
                showCurrentBitmap(currentPos);
            }

            if (dcmImages.size() > 1) {
                File f1 = new File(context.getCacheDir(), dcmImages.get(currentPos + 1).getImgRowkey() + ".jpg");
                if (f.exists() && f1.exists()) {
                    showCurrentBitmap(currentPos);
                } else {
                    setDcmImages(dcmImages, currentPos, true);
                }
            } else {
                File f2 = new File(context.getCacheDir(), dcmImages.get(0).getImgRowkey() + ".jpg");

                if (!f2.exists()) {
                    setDcmImages(dcmImages, 0, true);
                }
            }
        }

    }

    /**
     * currentPos must be a valid index, since get throws otherwise. A missing or undecodable file
     * posts REQUEST_BITMAP instead of drawing.
     */
    public void showCurrentBitmap(int currentPos) {

        if (dcmImages != null) {
            File f = new File(this.context.getCacheDir(), dcmImages.get(currentPos).getImgRowkey() + ".jpg");

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inTempStorage = new byte[100 * 1024];
            // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for large frames.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            opts.inSampleSize = 1;
            opts.inInputShareable = true;
            Bitmap mBitmapTemp = BitmapFactory.decodeFile(f.getPath(), opts);

            // With no cached file, the handler pauses playback and downloads again from this
            // position.
            if (!f.exists()) {
                Message msg = Message.obtain();
                msg.what = REQUEST_BITMAP;
                handler.sendMessage(msg);
            } else {
                try {
                    FileInputStream fis = new FileInputStream(f.getPath());
                    BitmapFactory.decodeStream(fis, null, opts);
                    fis.close();


                    // mBitmap takes the bitmap from the first decode.
                    this.mBitmap = mBitmapTemp;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (this.mBitmap != null) {
                    // Geometry resets only when the frame size changes, so pan and zoom carry over
                    // between frames of the same size.
                    if (mImageHeight != mBitmap.getHeight() || mImageWidth != mBitmap.getWidth()) {
                        mImageHeight = mBitmap.getHeight();
                        mImageWidth = mBitmap.getWidth();

                        this.init();
                    }

                    this.showBitmap();

                } else {

                    Message msg = Message.obtain();
                    msg.what = REQUEST_BITMAP;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    public int getCurrentPos() {
        return this.currentPos;
    }

    public void setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
    }

    /**
     * Runs under the class lock; drawing is handed to handler as DATA_BITMAP. A null result during
     * playback sets isChange so run() moves on without waiting; when paused it posts NULL_BITMAP.
     */
    @Override
    public void onSyncLoadBitmap(Bitmap bitmap) {

        synchronized (DicomShowSurfaceView.class) {
            if (bitmap != null) {
                this.mBitmap = bitmap;
                Message message = Message.obtain();
                message.what = DATA_BITMAP;
                handler.sendMessage(message);
            } else {
                if (isPlay) {
                    isChange = true;
                } else {
                    //没有获取位图
                    Message message = Message.obtain();
                    message.what = NULL_BITMAP;
                    handler.sendMessage(message);
                }
            }
        }

    }

    /**
     * Created without an explicit looper, so it handles messages on the thread that built the
     * view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case NULL_BITMAP:
                    ToastUtils.showBottomToast(R.string.dicom_no_exist);
                    break;
                case DATA_BITMAP:
                    // Same size check as showCurrentBitmap, then draws and asks the view to
                    // redraw.
                    if (mImageHeight != mBitmap.getHeight() || mImageWidth != mBitmap.getWidth()) {
                        mImageHeight = mBitmap.getHeight();
                        mImageWidth = mBitmap.getWidth();
                        init();
                    }
                    showBitmap();

                    postInvalidate();

                    break;
                case REQUEST_BITMAP:
                    // Pauses first so the download chain can restart playback once it reaches
                    // count.
                    startAnimation(false);
                    setDcmImages(dcmImages, currentPos, true);
                    break;
            }

        }
    };


    /**
     * Clears isPlay before interrupting, so the interrupted sleep ends the loop. Clearing
     * dcmImages also empties the list object the caller passed in.
     */
    public void stopThread() {

        if (thread != null) {
            isPlay = false;
            thread.interrupt();
            thread = null;
        }

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        if (mSurHolder != null) {
            mSurHolder.getSurface().release();
            mSurHolder.removeCallback(this);
            mSurHolder = null;
        }
        if (dcmImages != null) {
            dcmImages.clear();
            dcmImages = null;
        }
        System.gc();

    }


    //从currentpos开始逐张下载图片并缓存到cacheDir
    public void setDcmImages(List<DcmImg> dcmImages, int currentpos, boolean isFirst) {
        currentPosition = currentpos;
        dcmImage = dcmImages;
        monSateChangeListener.setStateChange(0);
        if (dcmImages != null && dcmImages.size() > 0) {
            this.dcmImages = dcmImages;
            // Covers up to 20 frames. Example: position 0 of 50 gives count 19, and position 40 of
            // 50 gives 49. When currentpos + 19 equals the size, count equals the size and the
            // bounds check below stops the chain after the last frame.
            if (currentpos + 19 <= dcmImages.size()) {
                count = currentpos + 19;
            } else {
                count = dcmImages.size() - 1;
            }
            DcmImg dimg = dcmImages.get(currentPosition);

            String uri = UrlWrapper.getRequestUrl("/app/dcm/image/stream",
                    new String[]{"docrowkey", "hospitalNo"}, new String[]{dimg.getImgRowkey(), docIndex.getHospitalNo()});
            // Only the first request is issued here; the rest follow one at a time from
            // onPostExecute.
            new MYTask().execute(uri);
        }
    }

    /**
     * Download cursor; onPostExecute writes the file for this index and then advances it.
     */
    private int currentPosition;
    /**
     * Inclusive end index of the download window.
     */
    private int count;
    private List<DcmImg> dcmImage;
    DcmImg dimg;
    int extraPos;

    /**
     * Network result is delivered to onPostExecute on the main thread, where the file is written
     * and the next request is issued.
     */
    class MYTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(params[0]);
            Bitmap bitmap = null;

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                // Only status 200 is decoded; any other status, an exception, or undecodable bytes
                // give null.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    byte[] data = EntityUtils.toByteArray(httpEntity);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                }
            } catch (Exception e) {

            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap v) {

            if (dcmImages != null && currentPosition < dcmImages.size()) {
                // Any existing file is deleted first, so a failed download also removes the stale
                // copy; the name matches what showCurrentBitmap reads.
                File f = new File(context.getCacheDir(), dcmImages.get(currentPosition).getImgRowkey() + ".jpg");
                if (f.exists()) {
                    f.delete();
                }
                // A null bitmap writes no file. The chain still moves to the
                // next index.
                try {
                    if (v != null) {
                        FileOutputStream out = new FileOutputStream(f);
                        // Stored as JPEG at quality 100 under the rowkey name.
                        v.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            currentPosition++;
            if (currentPosition <= count) {
                // Reaching count reports state 1 while the final request is still in flight.
                if (currentPosition == count) {
                    monSateChangeListener.setStateChange(1);
                }
                if (dcmImages != null && currentPosition < dcmImages.size()) {
                    final DcmImg dimg = dcmImages.get(currentPosition);
                    String uri = UrlWrapper.getRequestUrl("/app/dcm/image/stream",
                            new String[]{"docrowkey", "hospitalNo"}, new String[]{dimg.getImgRowkey(), docIndex.getHospitalNo()});
                    new MYTask().execute(uri);

                }
            } else if (!isPlay && dcmImages != null) {
                // Reached after the last frame when playback has not started, so it reports
                // completion and begins playing.
                monSateChangeListener.setStateChange(1);
                startAnimation(true);

            }

            // Playback starts as the final request is issued. Example: count 19; after frame 18 is
            // saved the cursor is 19, frame 19 is requested and playback begins. After frame 19,
            // isPlay is already set, so playback does not start twice.
            if (currentPosition == count && !isPlay && dcmImages != null) {
                startAnimation(true);

            }

        }
    }

    /**
     * Receives 0 when a download window starts and 1 when it reaches its end.
     */
    public onSateChangeListener monSateChangeListener;

    public void setMonSateChangeListener(onSateChangeListener onSateChangeListener) {
        monSateChangeListener = onSateChangeListener;
    }

    public interface onSateChangeListener {
        void setStateChange(int state);
    }
}
