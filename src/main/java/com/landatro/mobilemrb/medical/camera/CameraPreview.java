/*
 * Shows a live camera preview on this view's surface and turns a tap into a saved photo. The
 * surface callbacks own the camera: surfaceCreated opens and starts it, surfaceDestroyed releases
 * it, and every public action first checks that camera is non-null. A shot is a chain of
 * callbacks: autofocus, then takePicture from the focus callback, then save and restart the
 * preview from the picture callback. The taking flag keeps a second tap from starting another
 * chain while one is running.
 */
package com.landatro.mobilemrb.medical.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.utils.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The camera's live preview. It opens the back camera while its surface exists, steps the flash
 * through auto, on and off, and on a shot focuses, takes a JPEG and writes it to the camera folder
 * (AppConfig.getCameraFileCache()/&lt;time&gt;.jpg), reporting the path to its FileCallBack.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Set through setFileCallBack; each call to it is skipped when none is set.
     */
    public interface FileCallBack {
        void onPictureSaved(String file);

        void onFlashModeChanged(String flashModel);
    }

    /**
     * Cycle order for toggleFlashMode. flashIndex starts at 0 (auto), so the first toggle selects
     * on, the next off, then auto again.
     */
    private static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};

    private Camera camera;
    private FileCallBack fileCallBack;
    /**
     * Index into FLASH_MODES of the last mode chosen; it advances even when the camera does not
     * support that mode.
     */
    private int flashIndex = 0;
    /**
     * True from the start of a shot until its picture callback runs, so overlapping shots are
     * ignored.
     */
    private boolean taking = false;

    public CameraPreview(Activity activity) {
        super(activity);
        // Ties the camera's lifetime to the surface's through the callbacks below.
        getHolder().addCallback(this);
    }

    public void setFileCallBack(FileCallBack fileCallBack) {
        this.fileCallBack = fileCallBack;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If opening or starting fails, release() frees anything already opened and leaves
            // camera null, so the public actions then do nothing.
            camera = Camera.open();
            // Rotates only the on-screen preview by 90 degrees for portrait; the JPEG bytes handed
            // to onPictureTaken are not rotated by this.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            release();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    /**
     * Nulling the field makes a second call do nothing and tells the public methods the camera is
     * gone.
     */
    private void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void toggleFlashMode() {
        if (camera == null) {
            return;
        }
        // Example: from 2 (off), (2 + 1) % 3 = 0, which is auto.
        flashIndex = (flashIndex + 1) % FLASH_MODES.length;
        String mode = FLASH_MODES[flashIndex];
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        // getSupportedFlashModes gives null on a camera without a flash; then the mode is not
        // applied but is still reported to the callback.
        if (supported != null && supported.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
        if (fileCallBack != null) {
            fileCallBack.onFlashModeChanged(mode);
        }
    }

    public void focusAndTakePicture() {
        if (camera == null || taking) {
            return;
        }
        taking = true;
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera cam) {
                // The picture is taken whether or not focus succeeded; only the JPEG callback is
                // supplied.
                cam.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera cam) {
                        // Cleared before saving, so the next shot can start as soon as this one's
                        // data has arrived.
                        taking = false;
                        String path = save(data);
                        // The preview stops after takePicture, so it is restarted here for the
                        // next shot.
                        cam.startPreview();
                        if (path != null && fileCallBack != null) {
                            fileCallBack.onPictureSaved(path);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the absolute path of the written file, or null for null data or any write error, and
     * then no callback is made. FileOutputStream overwrites a file that already has the same
     * time-based name.
     */
    private static String save(byte[] data) {
        if (data == null) {
            return null;
        }
        File file = new File(AppConfig.getCameraFileCache(), DateUtils.getTimeString() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
