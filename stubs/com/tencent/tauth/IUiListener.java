// Stand-in for the QQ Open SDK's listener (the SDK is served by no registry): the members this
// app calls.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
