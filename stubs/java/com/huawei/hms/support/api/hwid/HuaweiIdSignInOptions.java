// Stand-in for the HMS (Huawei Mobile Services) SDK, written from this app's calls; no HMS Core runs here.
package com.huawei.hms.support.api.hwid;

/** The options of a HUAWEI ID sign-in; the app only uses the default ones. */
public class HuaweiIdSignInOptions {

    public static final HuaweiIdSignInOptions DEFAULT_SIGN_IN = new HuaweiIdSignInOptions();

    public static class Builder {
        private final HuaweiIdSignInOptions options;

        public Builder(HuaweiIdSignInOptions options) {
            this.options = options;
        }

        public HuaweiIdSignInOptions build() {
            return options;
        }
    }
}
