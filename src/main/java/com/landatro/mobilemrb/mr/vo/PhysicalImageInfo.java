/*
 * Holds three strings for one image entry (IMG_ROWKEY, TESTAPPID and REPORT_NO) through plain
 * getters and setters with no checks, so each stays null until set.
 */
package com.landatro.mobilemrb.mr.vo;

import java.io.Serializable;

public class PhysicalImageInfo implements Serializable{
    private String IMG_ROWKEY;
    private String TESTAPPID;
    private String REPORT_NO;

    /**
     * Accessor names copy the upper-case field names letter for letter, as in getIMG_ROWKEY.
     */
    public String getIMG_ROWKEY() {
        return IMG_ROWKEY;
    }

    public void setIMG_ROWKEY(String IMG_ROWKEY) {
        this.IMG_ROWKEY = IMG_ROWKEY;
    }

    public String getTESTAPPID() {
        return TESTAPPID;
    }

    public void setTESTAPPID(String TESTAPPID) {
        this.TESTAPPID = TESTAPPID;
    }

    public String getREPORT_NO() {
        return REPORT_NO;
    }

    public void setREPORT_NO(String REPORT_NO) {
        this.REPORT_NO = REPORT_NO;
    }
}
