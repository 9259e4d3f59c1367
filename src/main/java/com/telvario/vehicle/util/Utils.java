/*
 * Collects static helpers for a main-thread Handler, MD5 hashing to upper-case hex, padding server
 * arrays, display-name lookup from comma-separated lists in SPUtils, connectivity checks, date
 * formatting, lenient JSON parsing and GPS-to-Baidu coordinate conversion. Unlike JSONUtil, the
 * JSON helpers here return null on empty or malformed input, so callers must null-check. The date
 * helpers and the coordinate converter each keep one shared instance that every call reuses.
 */
package com.telvario.vehicle.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.telvario.vehicle.model.GPSPoint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils{
    private static final String TAG = "Utils";
    /**
     * Runnables posted through this handler run on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final CoordinateConverter sBaiduConverter;
    private static final char[] HEX_DIGITS= { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    static {
        // Configured once for GPS input, so GPS2BaiduLatLng only has to set the point and convert.
        sBaiduConverter = new CoordinateConverter();
        sBaiduConverter.from(CoordinateConverter.CoordType.GPS);
    }

    private Utils(){}

    /**
     * 获取主线程Handler
     */
    public static Handler getMainHandler(){
        return MAIN_HANDLER;
    }

    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);

        for (byte aB : b) {
            // Masking before the shift keeps negative bytes from sign-extending. Each byte gives
            // two upper-case digits, high nibble first: 0xFF gives "FF" and 0x0A gives "0A".
            sb.append(HEX_DIGITS[(aB & 0xF0) >>> 4]);
            sb.append(HEX_DIGITS[aB & 0x0F]);
        }

        return sb.toString();
    }

    /**
     * 检查数据结构是否含有数据，若没有，加上后面加上空。
     * @param mMapDataAccesses MapDataAccesses字段
     * @param data 服务器获取数据
     */
    public static String[] checkDataAccess(String[] mMapDataAccesses, String[] data){
        // Returns data unchanged when it is already as long as the template. Otherwise it pads
        // with empty strings: a template of 5 and data of 3 gives 5 entries, the last two "".
        if(data.length < mMapDataAccesses.length){
            int number = mMapDataAccesses.length - data.length;
            String[] append = new String[data.length + number];
            System.arraycopy(data, 0, append, 0, data.length);
            for (int i = data.length; i < append.length; i++) {
                append[i] = "";
            }
            data = append;
        }
        return data;
    }

    /**
     * Hashes the bytes in the platform default charset. Returns 32 upper-case hex characters, or
     * "" if MD5 is unavailable.
     */
    public static String md5(String password){
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());
            byte[] digest = md.digest();
            result = toHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 通过设备序列号获取设备名称
     * @param serialnumber 设备序列号
     */
    public static String getDisplayNameBySerialnumber(String serialnumber){
        Log.d(TAG, "serialnumber ="+serialnumber);
        SPUtils spUtils = SPUtils.getInstance();
        // Plain split drops trailing empty entries, while the -1 limit on the names keeps them. A
        // device whose name is empty at the end of the list therefore still finds its slot.
        List<String> serialnumberList = Arrays.asList(spUtils.optString(Constants.SP_KEY_DEVICES).split(","));
        List<String> displayNameList = Arrays.asList(spUtils.optString(Constants.SP_KEY_DISPLAY_NAMES).split(",", -1));

        // Names are matched to serial numbers by position. An unknown serial gives index -1, and
        // get throws IndexOutOfBoundsException.
        return displayNameList.get(serialnumberList.indexOf(serialnumber));
    }

    /**
     * 检查是否能连接到网络
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        // No active network gives false. A connection still being set up counts as online.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * 毫秒转字符串
     * @param milliSecond 毫秒
     * @return 日期字符串
     */
    public static String millisecond2Date(long milliSecond){
        return FormatDate.FORMAT.format(new Date(milliSecond));
    }

    /**
     * 字符串转毫秒
     * @param date 日期字符串
     * @return 毫秒
     */
    public static long parseString2Millisecond(String date) throws ParseException {
        // Throws ParseException for text that does not match yyyy/MM/dd HH:mm:ss. Both directions
        // use the device's default locale and time zone.
        return FormatDate.FORMAT.parse(date).getTime();
    }

    /**
     * 日期格式的延迟加载持有类
     */
    private static class FormatDate{
        private static final SimpleDateFormat FORMAT =
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                        Locale.getDefault());
    }

    /**
     * String转换为JSONObject对象
     * @param jsonObjectMsg 字符串格式
     * @return JSONObject对象，若失败，返回null
     */
    public static JSONObject string2JSONObject(String jsonObjectMsg){
        JSONObject jo = null;
        if(TextUtils.isEmpty(jsonObjectMsg)){
            return null;
        }else{
            try {
                jo = new JSONObject(jsonObjectMsg);
            } catch (Exception e) {
                Log.d(TAG, "string to JSONObject error: "+e);
            }
        }
        return jo;
    }

    /**
     * String转换为JSONArray对象
     * @param jsonArrayMsg 字符串格式
     * @return JSONArray对象，若失败，返回null
     */
    public static JSONArray string2JSONArray(String jsonArrayMsg){
        JSONArray ja = null;
        try {
            ja = new JSONArray(jsonArrayMsg);
        } catch (Exception e) {
            Log.d(TAG, "string to JSONArray error: " +e);
        }
        return ja;
    }

    /**
     * 转换GPS经纬度为百度地图经纬度
     * @param gpsPoint GPS数据点
     */
    public static LatLng GPS2BaiduLatLng(GPSPoint gpsPoint){
        // Replaces the shared converter's coordinate on each call. LatLng takes latitude first,
        // then longitude.
        sBaiduConverter.coord(new LatLng(gpsPoint.getLat(), gpsPoint.getLng()));
        return sBaiduConverter.convert();
    }
}
