/*
 * Fetches one image URL on a background thread and sets the result on the given view on the main
 * thread. BaseActivity.UserIconTask overrides doInBackground to also save the bitmap to a file.
 */
package com.landatro.mobilemrb.common.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads one image (decoded at 1/sampleSize) and shows it in an ImageView; loadImage of the bases, BaseActivity.UserIconTask. */
class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final ImageView imageView;
    private final String url;
    private final int sampleSize;

    ImageLoadTask(ImageView imageView, String url, int sampleSize) {
        this.imageView = imageView;
        this.url = url;
        this.sampleSize = sampleSize;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Clamped to at least 1. A sampleSize of 2 decodes half the width and half the height,
            // a quarter of the pixels.
            options.inSampleSize = Math.max(1, sampleSize);
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
