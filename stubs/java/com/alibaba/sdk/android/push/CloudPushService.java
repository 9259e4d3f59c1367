/*
 * Stand-in for the Alibaba push SDK (not served by any registry): the push service. It holds the account
 * that messages for this phone are addressed to; binding and unbinding answer their callback at
 * once, as no push server is reached.
 */
package com.alibaba.sdk.android.push;

public class CloudPushService {
    private String mAccount;

    public void bindAccount(String account, CommonCallback callback) {
        mAccount = account;
        callback.onSuccess(account);
    }

    public void unbindAccount(CommonCallback callback) {
        if (mAccount == null) {
            callback.onFailed("NOT_BOUND", "no account is bound");
        } else {
            String account = mAccount;
            mAccount = null;
            callback.onSuccess(account);
        }
    }

    /**
     * The bound account, or null.
     */
    public String getAccount() {
        return mAccount;
    }
}
