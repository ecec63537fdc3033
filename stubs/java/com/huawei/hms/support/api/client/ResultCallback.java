// Stand-in for the HMS (Huawei Mobile Services) SDK, written from this app's calls; no HMS Core runs here.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
