// Stand-in for the HMS (Huawei Mobile Services) SDK, written from this app's calls; no HMS Core runs here.
package com.huawei.hms.support.api.client;

/**
 * An answer that may come later. The callback is kept; it is called when a result is set, at once
 * if the result is already there. An answer that only the HMS service could give never comes.
 */
public class PendingResult<R> {

    private R result;
    private boolean done;
    private ResultCallback<R> callback;

    public PendingResult() {
    }

    public PendingResult(R result) {
        this.result = result;
        this.done = true;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        this.callback = callback;
        if (done) {
            callback.onResult(result);
        }
    }

    public void setResult(R result) {
        this.result = result;
        this.done = true;
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
