// Stand-in for the WeChat open SDK, written from this app's calls; nothing is sent to WeChat here.
package com.tencent.mm.sdk.modelmsg;

/** A web page to share. */
public class WXWebpageObject {

    public String webpageUrl;
}
