/*
 * Classifies server JSON replies into VALID, LOGOUT or NO_DATA codes, refreshes the stored login
 * token, and repairs GPS points stamped with a wrong year. checkData(String) parses through
 * JSONUtil and hands off to checkData(JSONObject), which also posts a LogoutErrorEvent on the
 * EventBus when the reply says the session ended. updateToken reads the saved credentials from
 * SPUtils, so SPUtils must be initialized first. It writes the new token back there only when the
 * logon reply arrives asynchronously.
 */
package com.telvario.vehicle.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.model.events.LogoutErrorEvent;
import com.telvario.vehicle.model.events.UpdateTokenEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DataUtil {
    private static final String TAG = "DataUtil";
    public static final int VALID  = 13;
    public static final int LOGOUT = 11;
    public static final int NO_DATA= 12;

    /**
     * An empty object yields NO_DATA, and that is also what JSONUtil returns for unparsable text.
     * A missing ErrorCode reads as "" and falls to default. So {"Name":"x"} gives VALID (13),
     * {"ErrorCode":"LogOut"} gives LOGOUT (11) and {"ErrorCode":"NullValue"} stays NO_DATA (12).
     */
    public static int checkData(JSONObject jsonObject){
        int code = NO_DATA;
        if (jsonObject.length() != 0) {
            switch (jsonObject.optString("ErrorCode")) {
                case "LogOut":
                    EventBus.getDefault().post(new LogoutErrorEvent());
                    code = LOGOUT;
                    break;
                case "Orther":
                case "NullValue":
                    break;
                default:
                    code = VALID;
                    break;
            }
        }
        return code;
    }

    public static int checkData(String result){
        JSONObject jsonObject = JSONUtil.string2JSONObject(result);
        return checkData(jsonObject);
    }

    /**
     * Returns before the reply arrives. A reply carrying ErrorCode, or a network error, only logs
     * and leaves the stored token unchanged. When post is true, listeners also get the new token
     * through an UpdateTokenEvent.
     */
    public static void updateToken(final boolean post, Context context) {
        Log.d(TAG, "update token");
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("User", SPUtils.getInstance().optString(Constants.SP_KEY_USERNAME));
        params.put("Password", SPUtils.getInstance().optString(Constants.SP_KEY_PASSWORD));
        params.put("AccountType", "1");
        params.put("PlatForm", PhoneUtil.getPlatform());
        // Sends "" when the phone-state permission is missing, since getIMEI then returns its
        // empty default.
        params.put("GUID", PhoneUtil.getIMEI(context));
        params.put("TerminalModel", PhoneUtil.getModel());

        VolleyUtil.jsonObjectRequest("https://v5.tracker-platform.example/WebApi/Account/Logon", params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response.has("ErrorCode")){
                            Log.d(TAG, "update token failure");
                        }else{
                            // A reply without TokenPass stores "" as the token.
                            String token = response.optString("TokenPass");
                            SPUtils.getInstance().putString(Constants.SP_KEY_TOKEN, token);
                            if(post){
                                EventBus.getDefault().post(new UpdateTokenEvent(token));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "update token failure");
                        error.printStackTrace();
                    }
                }
        );
    }


    /**
     * 点的时间落在2004年时视为错误，改用当天的日期
     */
    public static void amendLastPointTime(GPSPoint lastPoint) {
        Calendar calendarWrong = Calendar.getInstance();
        calendarWrong.setTime(new Date(lastPoint.getTimeMilliSecond()));
        int year = calendarWrong.get(Calendar.YEAR);
        if (year == 2004) {
            // Today's year, month and day are read before the next line's setTime overwrites this
            // calendar with the wrong point's time.
            Calendar calendarCurrent = Calendar.getInstance();
            int year1 = calendarCurrent.get(Calendar.YEAR);
            int month = calendarCurrent.get(Calendar.MONTH);
            int day = calendarCurrent.get(Calendar.DATE);
            calendarCurrent.setTime(calendarWrong.getTime());
            // Only the date fields change, so the point keeps its hour, minute and second. The
            // setter is given whole seconds, the millisecond value divided by 1000.
            calendarCurrent.set(year1, month, day);
            lastPoint.setTime(calendarCurrent.getTimeInMillis() / 1000);
        }
    }
}
