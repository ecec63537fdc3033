package com.landatro.mobilemrb.common.http;

/**
 * The server's answer envelope {errCode, errMsg, data}; data keeps its JSON text (object, array
 * or string) for the caller to parse.
 */
public class BaseEntry {

    private int errCode;
    private String errMsg;
    private String data;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
