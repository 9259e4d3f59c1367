/*
 * Decides when a version check is due and asks the server for the latest release. isTiming keeps
 * the time of the last check in SPUtils and records the current time whenever it answers true, so
 * it reports "due" at most once per window. check sends an asynchronous GET keyed by the package
 * name and reports through OnCheckVersionListener. Unparsable replies and network errors call
 * neither listener method.
 */
package com.telvario.vehicle.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telvario.vehicle.VehicleApplication;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class VersionHelper {
    private static final String TAG = "VersionHelper";
    public static final String SP_KEY_CHECK_VERSION_TIME = "key_check_version_time";

    /**
     * 不允许创建对象
     */
    private VersionHelper(){}

    /**
     * 检查是否到了检查新版本的时候。如果两天没有检查过新版本，就返回true。
     */
    public static boolean isTiming(){
        long checkVersionTime = SPUtils.getInstance().
                optLong(SP_KEY_CHECK_VERSION_TIME);
        //如果没有存储上次检查版本的时间，就说明是首次运行。那就需要到了检查的时候
        if(checkVersionTime == 0) {
            SPUtils.getInstance().putLong(SP_KEY_CHECK_VERSION_TIME, System.currentTimeMillis());
            return true;
        }
        // Months are counted as year*12+month, so the same month in different years compares
        // unequal.
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        calendar.setTime(new Date(checkVersionTime));
        int daySP = calendar.get(Calendar.DAY_OF_MONTH);
        int monthSP = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);

        //检查版本间隔天数大于等于2天，跨月时也视为到期
        if(month != monthSP || day < daySP || day - daySP >= 2){
            SPUtils.getInstance().putLong(SP_KEY_CHECK_VERSION_TIME, System.currentTimeMillis());
            return true;
        }else {
            return false;
        }
    }

    /**
     * 检查新版本
     */
    public static void check(final Context context, final OnCheckVersionListener onCheckVersionListener) {
        String packname = context.getPackageName();
        // The package name goes in the query so the server answers for this app.
        String url = "https://v5.tracker-platform.example/SoftWare/Android/NewVersion" + "?packname=" + packname;
        VehicleApplication.getInstance().addToRequestQueue(
                new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                JSONObject newVersion = Utils.string2JSONObject(response);
                                if(newVersion != null) {
                                    // A missing VersionCode reads as 0 and leads to onNoUpdate.
                                    // Only a value above 338 reports a new version.
                                    int versionCode = newVersion.optInt("VersionCode");
                                    if (versionCode > 338) {
                                        onCheckVersionListener.onNewVersion(newVersion);
                                    }else {
                                        onCheckVersionListener.onNoUpdate();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "check currentVersion fail");
                    }
                }
                )
        );
    }

    /**
     * 检查新版本回调接口，因为有两个方法，SAM不能用
     */
    public interface OnCheckVersionListener{
        /**
         * 存在新版本时回调该方法，增加存在新版本时需要处理的逻辑
         * @param newVersion 最新版本信息
         */
        void onNewVersion(JSONObject newVersion);

        /**
         * 不存在新版本时回调该方法，增加不存在新版本时需要处理的逻辑
         */
        void onNoUpdate();
    }
}
