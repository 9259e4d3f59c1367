/*
 * Parses strings into org.json objects and arrays and returns shared empty instances instead of
 * throwing. Callers can therefore test length rather than null.
 */
package com.telvario.vehicle.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
    /**
     * 空的JSONObject对象
     */
    public static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();
    /**
     * 空的JSONArray对象
     */
    public static final JSONArray EMPTY_JSON_ARRAY = new JSONArray();

    /**
     * String转换为JSONObject对象
     * @param info 字符串格式
     * @return JSONObject对象，若失败，返回EMPTY_JSON_OBJECT对象
     */
    public static JSONObject string2JSONObject(String info){
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(info);
        } catch (Exception e) {
            jsonObject = JSONUtil.EMPTY_JSON_OBJECT;
        }
        return jsonObject;
    }

    /**
     * String转换为JSONArray对象
     * @param info 字符串格式
     * @return JSONArray对象，若失败，返回EMPTY_JSON_ARRAY对象
     */
    public static JSONArray string2JSONArray(String info){
        JSONArray jsonArray;
        // The literal text "[null]" maps to the empty array rather than a one-element array
        // holding null.
        if("[null]".equals(info)) {
            jsonArray = JSONUtil.EMPTY_JSON_ARRAY;
        }else{
            try {
                jsonArray = new JSONArray(info);
            } catch (Exception e) {
                jsonArray = JSONUtil.EMPTY_JSON_ARRAY;
            }
        }
        return jsonArray;
    }
}
