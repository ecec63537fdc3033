/*
 * A plain holder posted between screens. The sender sets what, plus whichever other fields that
 * kind of message needs, and receivers branch on getWhat. The no-argument constructor leaves what
 * at 0 and every other field unset, so senders assign the kind before posting.
 */
package com.landatro.mobilemrb.common;

/**
 * The message posted on EventBus between screens; what tells its kind (e.g. 15: signed in on
 * another device, with the server's text in jsonData).
 */
public class EventBusMessage {

    private int what;
    /**
     * The member the message concerns, with patientName as that member's display name.
     */
    private String pid;
    private String patientName;
    /**
     * Defaults to false; a sender sets it to true to request that the shown user icon be
     * refreshed.
     */
    private boolean updateUserIcon;
    private int RNHeight;
    private String jsonData;

    public EventBusMessage() {
    }

    public EventBusMessage(int what) {
        this.what = what;
    }

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public boolean isUpdateUserIcon() {
        return updateUserIcon;
    }

    public void setUpdateUserIcon(boolean updateUserIcon) {
        this.updateUserIcon = updateUserIcon;
    }

    public int getRNHeight() {
        return RNHeight;
    }

    public void setRNHeight(int RNHeight) {
        this.RNHeight = RNHeight;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
