/*
 * Supplies device details for the logon request: an identifier that is empty without phone-state
 * permission, a fixed platform name, and a JSON string with the OS release and the model.
 */
package com.telvario.vehicle.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机工具类
 */
public class PhoneUtil {

    /**
     * 获取唯一标识：IMEI
     */
    public static String getIMEI(Context context){
        String imei = "";
        boolean hasPermission = PermissionUtil.hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
        if (hasPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }

    /**
     * 获取平台
     */
    public static String getPlatform() {
        return "Android";
    }

    /**
     * 获取手机型号
     */
    public static String getModel(){
        // Stays "unknown" only if building the JSON throws. Otherwise the result is JSON text of
        // the form {"OSVersion":…,"Model":…} rather than a bare model name.
        String model = "unknown";
        try {
            JSONObject terminalInfo = new JSONObject();
            terminalInfo.put("OSVersion", Build.VERSION.RELEASE);
            terminalInfo.put("Model", Build.MODEL);
            model = terminalInfo.toString();
        } catch (JSONException e) {
        }
        return model;
    }
}
