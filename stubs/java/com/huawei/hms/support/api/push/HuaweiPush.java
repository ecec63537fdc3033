// Stand-in for the HMS (Huawei Mobile Services) SDK, written from this app's calls; no HMS Core runs here.
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The HMS push API. Tags are kept in the client on this device; no token is issued and no push
 * state is reported, since no push service runs here.
 */
public class HuaweiPush {

    public static final Api HuaweiPushApi = new Api();

    public static class Api {

        /** Stays pending: only the HMS service issues a token. */
        public PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            return new PendingResult<>();
        }

        /** Answers at once with a copy of the tags kept in the client. */
        public PendingResult<GetTagResult> getTags(HuaweiApiClient client) {
            return new PendingResult<>(new GetTagResult(new HashMap<>(client.getLocalTags())));
        }

        public void setTags(HuaweiApiClient client, Map<String, String> tags) {
            client.getLocalTags().putAll(tags);
        }

        public void getPushState(HuaweiApiClient client) {
        }

        public void enableReceiveNormalMsg(HuaweiApiClient client, boolean enable) {
        }
    }
}
