/*
 * Runs one pick-and-crop round trip. onCreate launches either the camera, which writes to a fixed
 * cache file, or the gallery picker. onActivityResult decodes the returned image with
 * downsampling, rotates it by the degree BitmapUtil reads for the path, cuts the centred square,
 * scales it to 400 px if larger and saves a JPEG under a timestamped name. cameraFile links the
 * two steps, so onCreate rebuilds it before the early return on restore. A result other than OK
 * cancels, and read or save errors go through fail.
 */
package com.landatro.mobilemrb.common.imagezoomcrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.utils.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a picture with the camera ("ACTION" = "action-camera") or picks one from the gallery
 * ("action-gallery"), crops its centre square (at most 400 px) and returns the saved file as
 * "image-path" with RESULT_OK; a failure returns "error_msg", a cancel RESULT_CANCELED.
 */
public class ImageCropActivity extends BaseActivity {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int MAX_SIDE = 400;

    private File cameraFile;

    @Override
    protected int getLayoutView() {
        return 0;
    }

    @Override
    public void initWidget() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraFile = new File(AppConfig.getCameraFileCache(), "crop_source.jpg");
        // On a restore the picker has already been launched, so starting it again would open a
        // second one; its result still reaches onActivityResult.
        if (savedInstanceState != null) return;
        if ("action-camera".equals(getIntent().getStringExtra("ACTION"))) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String path = requestCode == REQUEST_CAMERA ? cameraFile.getAbsolutePath() : BitmapUtil.getPicturePath(this, data);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        if (path != null) BitmapFactory.decodeFile(path, opts);
        // Doubles the sample size while one more halving still leaves the short side at 400 or
        // more. For a 3000x4000 photo, 1500 and 750 pass and 375 stops at 4, which decodes
        // 750x1000.
        opts.inSampleSize = 1;
        while (Math.min(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= MAX_SIDE) opts.inSampleSize *= 2;
        opts.inJustDecodeBounds = false;
        Bitmap source = path == null ? null : BitmapFactory.decodeFile(path, opts);
        if (source == null) {
            fail("无法读取图片");
            return;
        }
        source = BitmapUtil.rotaingImageView(BitmapUtil.readPictureDegree(path), source);
        int side = Math.min(source.getWidth(), source.getHeight());
        // The offsets centre the square: a 750x1000 bitmap gives side 750, starting at (0,125).
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        if (side > MAX_SIDE) square = Bitmap.createScaledBitmap(square, MAX_SIDE, MAX_SIDE, true);
        File out = new File(AppConfig.getCameraFileCache(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (Exception e) {
            fail("图片保存失败");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("image-path", out.getAbsolutePath()));
        finish();
    }

    private void fail(String msg) {
        // RESULT_FIRST_USER is a code distinct from the cancel code, so callers can tell an error
        // apart and read error_msg.
        setResult(RESULT_FIRST_USER, new Intent().putExtra("error_msg", msg));
        finish();
    }
}
