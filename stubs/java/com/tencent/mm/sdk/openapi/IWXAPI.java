// Stand-in for the WeChat open SDK, written from this app's calls; nothing is sent to WeChat here.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/** The app's link to WeChat. */
public interface IWXAPI {

    /** Registers the app id with WeChat; true when WeChat took it. */
    boolean registerApp(String appId);

    /** Hands a request to WeChat; true when WeChat took it. */
    boolean sendReq(SendMessageToWX.Req req);
}
