/*
 * Holds one page of doctors plus a total count. count is set on its own, so it need not equal
 * content.size(). content starts as an empty list, not null.
 */
package com.landatro.mobilemrb.doctor.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of doctors and their total count.
 */
public class DoctorWrapper implements Serializable {

    private int count;
    private ArrayList<DoctorInfo> content = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<DoctorInfo> getContent() {
        return content;
    }

    public void setContent(ArrayList<DoctorInfo> content) {
        this.content = content;
    }
}
