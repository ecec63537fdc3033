/*
 * Builds the folder list in one pass over a media store query sorted by modification date, newest
 * first. Each path is grouped under its parent directory in a LinkedHashMap. Folders therefore
 * come out in the order of their newest image, and the paths inside a folder keep the query's
 * order.
 */
package com.landatro.mobilemrb.medical.engine;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the device's images by folder, from the media store: one FileTraversal per folder, named by
 * the folder's own name (e.g. "Camera"), with the image paths in it, newest first.
 */
public class FileScanner {
    private final Context context;

    public FileScanner(Context context) {
        this.context = context;
    }

    public List<FileTraversal> getImageFolders() {
        // Keyed by the full parent path, so two folders with the same name in different places
        // stay separate entries that carry the same label.
        Map<String, FileTraversal> folders = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // The query can return null, and then the result is an empty list.
        if (cursor == null) {
            return new ArrayList<>();
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Skips rows whose file no longer exists on disk.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                String folder = new File(path).getParentFile().getName();
                String folderKey = new File(path).getParent();
                FileTraversal traversal = folders.get(folderKey);
                if (traversal == null) {
                    traversal = new FileTraversal();
                    // Only the folder's own name, not its full path.
                    traversal.filePath = folder;
                    folders.put(folderKey, traversal);
                }
                traversal.paths.add(path);
            }
        } finally {
            // Closed in finally so the cursor is freed even if reading a row throws.
            cursor.close();
        }
        return new ArrayList<>(folders.values());
    }
}
