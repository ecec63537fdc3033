// Stand-in for the WeChat open SDK, written from this app's calls; nothing is sent to WeChat here.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

    /** A request to send a message to a chat or to the timeline. */
    public static class Req {

        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
