/*
 * Carries one path string and a list of path strings through an Android Parcel. writeToParcel and
 * createFromParcel must keep the same field order, filePath first and then the list, or the read
 * side will misassign the values.
 */
package com.landatro.mobilemrb.medical.engine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FileTraversal implements Parcelable {

    public String filePath;

    public List<String> paths = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeList(paths);
    }

    public static final Creator<FileTraversal> CREATOR = new Creator<FileTraversal>() {
        @Override
        public FileTraversal createFromParcel(Parcel source) {
            FileTraversal ft = new FileTraversal();
            ft.filePath = source.readString();
            // The list read here replaces the initial empty ArrayList, so paths holds exactly what
            // writeList wrote.
            ft.paths = source.readArrayList(FileTraversal.class.getClassLoader());
            return ft;
        }

        @Override
        public FileTraversal[] newArray(int size) {
            return new FileTraversal[size];
        }
    };


}
