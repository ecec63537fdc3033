// Stand-in for the GeTui (igexin) push SDK, written from this app's calls; no GeTui service runs here.
package com.igexin.sdk.message;

/** The result of a command sent to the GeTui server. */
public class GTCmdMessage {

    private final int action;

    public GTCmdMessage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
