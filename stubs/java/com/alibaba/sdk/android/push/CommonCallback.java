/*
 * Stand-in for the Alibaba push SDK (not served by any registry): the answer to a push call.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
