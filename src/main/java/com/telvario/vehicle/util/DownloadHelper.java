/*
 * Queues a file download with the system DownloadManager and saves it as an APK under a fixed name
 * in the public Downloads folder. A notification shows during the transfer and after it completes.
 */
package com.telvario.vehicle.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class DownloadHelper {

    /**
     * 禁止创建对象
     */
    private DownloadHelper(){}

    /**
     * 下载URL指定的文件
     * @param url 下载地址
     */
    public static void download(Context context, String url){
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "天将军平台.apk");
        // Wi-Fi only: on any other network the request stays queued until Wi-Fi is available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setMimeType("application/vnd.android.package-archive");
        request.setTitle("天将军平台.apk");
        downloadManager.enqueue(request);
    }
}
