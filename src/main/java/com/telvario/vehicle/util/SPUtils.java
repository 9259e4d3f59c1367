/*
 * Wraps one private SharedPreferences file as a process-wide singleton with typed getters and
 * setters. initializeInstance must run before any getInstance call, and later calls keep the first
 * instance. Every write goes through one lazily created Editor that is reused across calls and
 * applied at once. Values are visible to reads immediately, while the disk write happens in the
 * background.
 */
package com.telvario.vehicle.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    private static SPUtils sInstance;
    private final SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    private SPUtils(Context context) {
        mSharedPreferences = context.getSharedPreferences(Constants.SP_FILE_USER_INFO, Context.MODE_PRIVATE);
    }

    /**
     * A second call with another Context is ignored.
     */
    public static synchronized void initializeInstance(Context context) {
        if(sInstance == null){
            sInstance = new SPUtils(context);
        }
    }

    public static synchronized SPUtils getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(SPUtils.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return sInstance;
    }
    /**
     * 清空所有选项，只保留地图编号（未设置时为1361）
     */
    public void clear(){
        if(mEditor == null){
            mEditor = mSharedPreferences.edit();
        }
        // Read before clearing so the map number survives. A value of 0 means unset and is
        // replaced by Constants.ID_GAODE.
        int currentMapNumber = optInt(Constants.SP_KEY_MAP_ID);
        mEditor.clear().apply();
        mEditor.putInt(Constants.SP_KEY_MAP_ID, currentMapNumber == 0 ? Constants.ID_GAODE : currentMapNumber).apply();
    }

    /**
     * Missing keys give these defaults: "" here, 0 for long, false for boolean and 0 for int.
     */
    public String optString(String key){
        return mSharedPreferences.getString(key, "");
    }

    public Long optLong(String key){
        return mSharedPreferences.getLong(key, 0);
    }

    public boolean optBoolean(String key){
        return mSharedPreferences.getBoolean(key, false);
    }

    public int optInt(String key){
        return mSharedPreferences.getInt(key, 0);
    }

    public void putString(String key, String value){
        if(mEditor == null){
            mEditor = mSharedPreferences.edit();
        }
        mEditor.putString(key, value).apply();
    }

    public void putString(String[] keys, String[] values){
        if(mEditor == null){
            mEditor = mSharedPreferences.edit();
        }
        // Keys and values are paired by index and applied in one batch. A values array shorter
        // than keys throws ArrayIndexOutOfBoundsException.
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            mEditor.putString(keys[i], values[i]);
        }
        mEditor.apply();
    }

    public void putLong(String key, Long value){
        if(mEditor == null){
            mEditor = mSharedPreferences.edit();
        }
        mEditor.putLong(key, value).apply();
    }

    public void putInt(String key, int value){
        if(mEditor == null){
            mEditor = mSharedPreferences.edit();
        }
        mEditor.putInt(key, value).apply();
    }

    public void putBoolean(String key, Boolean value){
        if(mEditor == null) {
            mEditor = mSharedPreferences.edit();
        }
        mEditor.putBoolean(key, value).apply();
    }
}
