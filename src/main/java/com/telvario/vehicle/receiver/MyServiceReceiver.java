/*
 * Receives the push SDK's callbacks. For a message, it splits the content at the first "[" into a
 * prefix and a data part and logs both; for a notification, it only logs. Neither callback acts on
 * the content beyond logging it.
 */
package com.telvario.vehicle.receiver;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public class MyServiceReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    private static final String TAG = "MyServiceReceiver";

    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
        super.onMessage(context, cPushMessage);
        // 接受消息
        Log.d(TAG, "onMessage");
        String msg = cPushMessage.getContent();
        int dataStartIndex = msg.indexOf("[");
        // With no "[", the whole text becomes the prefix and the data part is empty; for example,
        // "AB[1]" gives prefix "AB" and data "[1]".
        if (dataStartIndex < 0) {
            dataStartIndex = msg.length();
        }
        String prefix = msg.substring(0, dataStartIndex);
        String data = msg.substring(dataStartIndex, msg.length());
        Log.d(TAG, "prefix " + prefix + " prefix length " + prefix.length());
        Log.d(TAG, "data " + data);
    }

    @Override
    protected void onNotification(Context context, String title, String content, Map<String, String> map) {
        super.onNotification(context, title, content, map);
        // 收到通知
        Log.d(TAG, "onNotification");
    }
}
