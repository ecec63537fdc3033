// Stand-in for the HMS (Huawei Mobile Services) SDK, written from this app's calls; no HMS Core runs here.
package com.huawei.hms.support.api.hwid;

/** Names the HUAWEI ID sign-in API for HuaweiApiClient.Builder.addApi. Nobody is signed in here. */
public class HuaweiId {

    public static final Api SIGN_IN_API = new Api("HuaweiID.API");

    public static final class Api {
        private final String name;

        Api(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
