// Stand-in for the WeChat open SDK, written from this app's calls; nothing is sent to WeChat here.
package com.tencent.mm.sdk.modelmsg;

/** A message to share: its object, title, description and thumbnail. */
public class WXMediaMessage {

    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
