/*
 * Stand-in for the Baidu search SDK (not served by any registry): the geocoder. Baidu's address service
 * can't be reached from here, so every reverse lookup is answered on the main thread with a
 * network error, as the real client answers when it is offline.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener mListener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    ReverseGeoCodeResult result = new ReverseGeoCodeResult();
                    result.error = SearchResult.ERRORNO.NETWORK_ERROR;
                    mListener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    /**
     * Releases the geocoder: answers still pending reach no listener.
     */
    public void destroy() {
        mListener = null;
    }
}
