// Stand-in for the QQ (Tencent open) SDK, written from this app's calls; nothing is shared to QQ here.
package com.tencent.tauth;

/** The answer to a QQ request. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
