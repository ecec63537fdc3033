// Stand-in for the HMS (Huawei Mobile Services) SDK, written from this app's calls; no HMS Core runs here.
package com.huawei.hms.support.api.push;

import java.util.Map;

/** The push tags kept on this device. */
public class GetTagResult {

    private final Map<String, String> tags;

    public GetTagResult(Map<String, String> tags) {
        this.tags = tags;
    }

    public Map<String, String> getTags() {
        return tags;
    }
}
