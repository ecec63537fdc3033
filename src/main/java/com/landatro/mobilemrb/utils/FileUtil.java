/*
 * Static helpers for the app's file work: reading streams and files into byte arrays, creating
 * directories and files, saving a camera image, and measuring and clearing three caches. The size
 * and clear methods share two recursive walkers: getDirSize sums file lengths in megabytes, and
 * deleteFile removes children before their directory. Camera and update-download locations come
 * from AppConfig, and app caches come from the Context. Each size method rounds its total with
 * BigDecimal half-up. getOutputMediaFile only names the image file and makes its directory;
 * saveByteArrayToFile then creates and writes the file.
 */
package com.landatro.mobilemrb.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.landatro.mobilemrb.common.AppConfig;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件操作工具类
 */
public class FileUtil {
    /**
     * Resolved once, when the class loads, from the external storage root; APP_LOG_PATH and
     * LOGFILE below are built on it.
     */
    public static final String ROOT = Environment.getExternalStorageDirectory().getPath() + "/mobilemrb/";
    public static final String CAMERA = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
    public static final String CACHE_IMG = "/cache/images/";
    /**
     * Not final, so it can be reassigned at runtime, but LOGFILE is computed from it only at class
     * load and does not follow a later change.
     */
    public static String APP_LOG_PATH = ROOT + "log/";
    public static String LOGFILE = APP_LOG_PATH + "log.txt";

    /**
     * Media_Type
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * 读取InputStream数据
     *
     * @return byte[] 字节数组
     */
    public static byte[] read(InputStream inStream) throws Exception {
        // 输出流, 用来存储读取的字节输出流
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Reads in 1024-byte chunks until read returns -1; each pass copies only the len bytes
        // actually read, so a short last chunk adds no stale bytes.
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        // The caller's stream is closed here, so it cannot be reused afterwards; an exception from
        // read propagates before this close is reached.
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * 检查SDcard是否存在
     *
     * @return true 可用，false不可用
     */
    public static boolean isSdcardExist() {
        // A read-only mount reports a different state string, so it counts as unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 创建文件夹，包括父文件夹
     */
    public static void createDirFile(String path) {
        File dirF = new File(path);
        // An existing path is left alone; mkdirs also makes any missing parent directories.
        if (!dirF.exists()) {
            dirF.mkdirs();
        }
    }

    /**
     * 读取文件到字节数组
     *
     * @param path 文件路径
     * @return byte[]字节数组
     */
    public static byte[] readFile(String path) {
        byte[] buffer = null;
        try {
            File file = new File(path);
            // A missing path yields null rather than an empty array, and an exception raised
            // before the buffer is assigned is printed and also leaves null.
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
                try {
                    byte[] b = new byte[1000];
                    int n;
                    // Copies in 1000-byte chunks; the finally block closes fis even if a read
                    // throws.
                    while ((n = fis.read(b)) != -1) {
                        bos.write(b, 0, n);
                    }
                } finally {
                    fis.close();
                }
                bos.close();
                buffer = bos.toByteArray();
            } else {
                buffer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * 创建新文件，不会自动创建父文件夹
     *
     * @return null:代表创建失败
     */
    public static File createNewFile(String filePath) {
        File f = new File(filePath);
        // An existing file is returned as is; only an IOException from createNewFile, such as one
        // for a missing parent directory, yields null.
        if (f.exists()) {
            return f;
        } else {
            try {
                f.createNewFile();
            } catch (IOException e) {
                f = null;
                return f;
            }
        }
        return f;
    }

    /**
     * Create a file Uri for saving an image or video
     */
    public static Uri getOutputMediaFileUri(Context mContext) {
        return Uri.fromFile(getOutputMediaFile(mContext));
    }

    /**
     * Create a File for saving an image or video
     */
    @SuppressLint("ShowToast")
    public static File getOutputMediaFile(Context mContext) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        String filePath = AppConfig.getCameraFileCache();
        File mediaStorageDir = new File(filePath);
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Null is returned only when the directory is missing and cannot be made;
            // saveByteArrayToFile treats that null as a missing storage card.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("zgc-debug", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        // Only the path is built here; the file itself is not created.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }

    /**
     * 将字节数组转换为图片输出到文件 并返回绝对路径
     */
    public static String saveByteArrayToFile(Context context, byte[]... bytes) {
        File pictureFile = getOutputMediaFile(context);
        if (pictureFile == null) {
            Toast.makeText(context, "请插入存储卡！", Toast.LENGTH_SHORT).show();
            return null;
        }

        try {
            if (!pictureFile.exists()) {
                pictureFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(pictureFile);
            try {
                // Only the first array is written, and any further arrays passed are ignored; the
                // stream replaces any earlier content of the file.
                fos.write(bytes[0]);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            // Write errors are logged here rather than thrown to the caller.
            Logger.e("FileUtil.saveByteArrayToFile", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Logger.e("FileUtil.saveByteArrayToFile", "Error accessing file: " + e.getMessage());
        }
        return pictureFile.getAbsolutePath();
    }

    /**
     * 删除文件
     * 当文件或下面的文件删除失败时，上面的文件是删不掉的，即不能删除非空的文件夹
     */
    public static void deleteFile(File file) {
        if (file.exists()) {
            // A directory is first emptied by recursion, and then the shared delete below removes
            // the directory itself. Delete results are not checked, so a child that stays behind
            // keeps its directory in place.
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Logger.e("delete file no exists " + file.getAbsolutePath());
        }
    }

    /**
     * 取得文件夹大小
     */
    public static double getDirSize(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                double dirSize = 0;
                // Recurses into subdirectories and adds up the size of each file in megabytes.
                for (File f : file.listFiles()) {
                    dirSize += getDirSize(f);
                }
                return dirSize;
            } else {
                // Converts bytes to megabytes: 3145728 bytes gives 3145728 / 1024 / 1024 = 3.0.
                double length = ((double) file.length()) / 1024 / 1024;
                return length;
            }
        } else {
            // A missing path counts as 0.0 and is logged.
            Logger.e("The file need to calculate size is not exist " + file.getAbsolutePath());
            return 0.0;
        }
    }

    /**
     * 取得相机缓存文件夹大小
     */
    public static double getCameraCacheSize() {
        double dirSize = 0;
        String cameraFileCachePath = AppConfig.getCameraFileCache();
        File cachePathFile = new File(cameraFileCachePath);
        if (cachePathFile.exists()) {
            dirSize = getDirSize(cachePathFile);
            // Rounded to one decimal, half up: a total of 2.46 MB becomes 2.5.
            dirSize = new BigDecimal(dirSize).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return dirSize;
    }

    /**
     * 清除相机缓存
     */
    public static void clearCameraCache() {
        String cameraFileCachePath = AppConfig.getCameraFileCache();
        File cameraFileCached = new File(cameraFileCachePath);
        if (cameraFileCached.exists()) {
            deleteFile(cameraFileCached);
        }
    }

    /**
     * 取得程序应用缓存
     */
    public static double getAppCacheSize(Context context) {
        double length = 0;
        File fileInternalCache = context.getCacheDir();
        if (fileInternalCache.exists()) {
            double dirSize = getDirSize(fileInternalCache);
            // Each cache is rounded to two decimals before it is added, so the result is a sum of
            // rounded parts: 0.123 and 0.456 give 0.12 + 0.46.
            length += new BigDecimal(dirSize).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        // The external cache is counted only when storage is mounted and getExternalCacheDir
        // returns a directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File fileExternalCache = context.getExternalCacheDir();
            if (fileExternalCache != null) {
                double dirSize = getDirSize(fileExternalCache);
                length += new BigDecimal(dirSize).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        }
        return length;
    }

    /**
     * 清除程序应用缓存
     */
    public static void clearAppCache(Context context) {
        File fileInternalCache = context.getCacheDir();
        if (fileInternalCache.exists()) {
            // Removes the cache directories themselves as well as their contents.
            deleteFile(fileInternalCache);
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File fileExternalCache = context.getExternalCacheDir();
            if (fileExternalCache != null) {
                deleteFile(fileExternalCache);
            }
        }
    }

    /**
     * 取得更新APK缓存
     */
    public static double getDownApkCacheSize() {
        double length = 0;
        String downApkPath = AppConfig.getDownApkPath();
        File downApkFile = new File(downApkPath);
        if (downApkFile.exists()) {
            double dirSize = getDirSize(downApkFile);
            // Rounded to one decimal, half up, the same as the camera cache size.
            length = new BigDecimal(dirSize).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return length;
    }

    /**
     * 清除更新APK缓存
     */
    public static void clearDownApkCache() {
        String downApkPath = AppConfig.getDownApkPath();
        File downApkFile = new File(downApkPath);
        if (downApkFile.exists()) {
            deleteFile(downApkFile);
        }
    }

}
