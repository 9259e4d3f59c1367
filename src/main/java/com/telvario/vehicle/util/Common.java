/*
 * Keeps the device list in SharedPreferences through SPUtils as two comma-joined strings, serial
 * numbers and display names, whose positions match, plus the current device's serial and name.
 * handlerDeviceList rebuilds both strings from a server response. updateDeviceInfo and
 * deleteDevice change one position, found by getSerialNumberIndex, so the two strings must stay in
 * step. It also builds shared request parameters and picks a state icon.
 */
package com.telvario.vehicle.util;

import com.telvario.vehicle.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公共的方法
 */
public class Common {
    private static final String TAG = Common.class.getSimpleName();

    private Common() {
    }

    public static String getCurrentSerialNumber() {
        return SPUtils.getInstance().optString(Constants.SP_KEY_CURRENT_DEVICE);
    }

    public static String getCurrentDisplayName() {
        return SPUtils.getInstance().optString(Constants.SP_KEY_CURRENT_DISPLAY_NAME);
    }

    /**
     * Reads id, client type and token from storage on every call, so values saved after login are
     * picked up.
     */
    public static Map<String, String> getCommonRequestParamsMap() {
        SPUtils spUtils = SPUtils.getInstance();
        Map<String, String> params = new HashMap<>(1);
        params.put("Id", spUtils.optString(Constants.SP_KEY_USER_ID));
        params.put("ClientType", spUtils.optString(Constants.SP_KEY_CLIENT_TYPE));
        params.put("TokenPass", spUtils.optString(Constants.SP_KEY_TOKEN));
        return params;
    }


    /**
     * Joins each entry's serial and name with a trailing comma while checking whether the stored
     * current serial is still present. A match refreshes the current name, and no match makes the
     * first entry current. For example, current B with response [A, B] keeps B and stores "A,B".
     * The response needs at least one object for that fallback and for the comma trim.
     */
    public static void handlerDeviceList(JSONArray response) {
        // 更新保存的设备列表
        // 刷新后设备列表的名称不能直接显示在ActionBar中，因为在拿到设备列表中的数据的时候，还不确定当前设备是否还存在于设备列表中
        SPUtils spUtils = SPUtils.getInstance();
        // current_device_serialnumber
        String currentSerialNumber = getCurrentSerialNumber();
        // 拼接成逗号分隔的字符串，用于SharedPreferences存储
        StringBuilder serialNumbersStringBuffer = new StringBuilder();
        StringBuilder displayNamesStringBuffer = new StringBuilder();

        boolean mSerialNumberExist = false;

        // 更新设备列表的显示
        for (int i = 0, len = response.length(); i < len; i++) {
            JSONObject deviceInfoJSONObject = response.optJSONObject(i);
            // 判断当前显示的设备是否还在设备列表中
            if (currentSerialNumber.equals(deviceInfoJSONObject.optString("SerialNumber"))) {
                // 当前显示的设备还存在于设备列表中时，才去更新设备的 displayName
                spUtils.putString(Constants.SP_KEY_CURRENT_DISPLAY_NAME, deviceInfoJSONObject.optString("DisplayName"));
                mSerialNumberExist = true;
            }
            serialNumbersStringBuffer.append(deviceInfoJSONObject.optString("SerialNumber")).append(",");
            displayNamesStringBuffer.append(deviceInfoJSONObject.optString("DisplayName")).append(",");
        }

        if (!mSerialNumberExist) {
            // 如果当前显示的设备已经不在设备列表中的话，取默认显示的应该是设备列表中的第一个设备
            spUtils.putString(Constants.SP_KEY_CURRENT_DEVICE, response.optJSONObject(0).optString("SerialNumber"));
            spUtils.putString(Constants.SP_KEY_CURRENT_DISPLAY_NAME, response.optJSONObject(0).optString("DisplayName"));
        }

        // 去掉最后一个逗号
        serialNumbersStringBuffer.deleteCharAt(serialNumbersStringBuffer.length() - 1);
        // Remove the trailing comma left by the loop from both lists before storing them.
        displayNamesStringBuffer.deleteCharAt(displayNamesStringBuffer.length() - 1);
        spUtils.putString(Constants.SP_KEY_DEVICES, serialNumbersStringBuffer.toString());
        spUtils.putString(Constants.SP_KEY_DISPLAY_NAMES, displayNamesStringBuffer.toString());
    }


    /**
     * Online and offline choose a base icon, which getDeviceState may swap for fly mode or deep
     * sleep. PLACEHOLDER gives the placeholder icon, and any other value gives the unknown icon.
     * For example, connection 1 with device 3 gives the sleep icon.
     */
    public static int getDrawableByDeviceState(int connectionState, int deviceState) {
        return connectionState == Constants.CONNECTION_ONLINE
                ? getDeviceState(deviceState, R.drawable.device_state_online)
                : connectionState == Constants.CONNECTION_OUTLINE
                ? getDeviceState(deviceState, R.drawable.device_state_offline)
                : connectionState == Constants.PLACEHOLDER
                ? R.drawable.device_status_replacehoder
                : R.drawable.device_state_unknown
                ;
    }

    private static int getDeviceState(int deviceState, int onlineOrOutline) {
        //  设备（车机）状态
        //  1 飞行模式
        //  2 离开飞行模式
        //  3 深度休眠
        //  4 唤醒
        if (deviceState == Constants.DEVICE_STATE_FLY_MODE) {
            onlineOrOutline = R.drawable.device_state_flymode;
        } else if (deviceState == Constants.DEVICE_STATE_DEPTH_SLEEP) {
            onlineOrOutline = R.drawable.device_state_sleep;
        }
        return onlineOrOutline;
    }

    /**
     * Keeps names under 5 characters, or under 12 bytes in the default charset, as they are.
     * Longer names become the first 2 characters, "..." and the last 3. For example,
     * "abcdefghixyz" becomes "ab...xyz", while a 10-letter ASCII name stays whole.
     */
    public static String getShortDisplayName() {
        String displayName = getCurrentDisplayName();
        int length = displayName.length();
        String shortDisplayName;
        if (length < 5) {
            shortDisplayName = displayName;
        } else {
            shortDisplayName = displayName.getBytes().length >= 12 ? displayName.substring(0, 2).concat("...").concat(displayName.substring(length - 3, length)) : displayName;
        }
        return shortDisplayName;
    }

    public static void updateDeviceInfo(String newDisplayName, String serialnumber) {
        SPUtils spUtils = SPUtils.getInstance();
        update(serialnumber, newDisplayName, spUtils, Constants.SP_KEY_DISPLAY_NAMES, Constants.SP_KEY_CURRENT_DISPLAY_NAME);
    }

    /**
     * Finds the index once in the serial list, then removes that position from both lists so they
     * stay aligned.
     */
    public static void deleteDevice(String serialnumber) {
        SPUtils spUtils = SPUtils.getInstance();
        int serialNumberIndex = getSerialNumberIndex(serialnumber);

        String sourcesKey = Constants.SP_KEY_DEVICES;
        delete(serialNumberIndex, sourcesKey, spUtils);

        sourcesKey = Constants.SP_KEY_DISPLAY_NAMES;
        delete(serialNumberIndex, sourcesKey, spUtils);
    }

    /**
     * Splits the stored serial list on commas and returns the position of an exact match, or -1.
     */
    public static int getSerialNumberIndex(String serialNumber) {
        SPUtils spUtils = SPUtils.getInstance();
        return Arrays.asList(spUtils.optString(Constants.SP_KEY_DEVICES).split(",")).indexOf(serialNumber);
    }

    /**
     * Rejoins every entry except the given position; -1 keeps them all, and removing the last
     * remaining entry stores an empty string.
     */
    private static void delete(int serialNumberIndex, String sourcesKey, SPUtils spUtils) {
        List<String> sources = Arrays.asList(spUtils.optString(sourcesKey).split(","));
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = sources.size(); i < len; i++) {
            if (i != serialNumberIndex) {
                sb.append(sources.get(i)).append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        spUtils.putString(sourcesKey, sb.toString());
    }

    /**
     * The serial must already be in the stored list, since its index is passed to set;
     * Arrays.asList allows set in place. The target key is updated only when this serial is the
     * current device.
     */
    private static void update(String serialNumber, String displayName, SPUtils spUtils, String sourcesKey, String targetKey) {
        int serialNumberIndex = getSerialNumberIndex(serialNumber);
        List<String> sources = Arrays.asList(spUtils.optString(sourcesKey).split(","));
        sources.set(serialNumberIndex, displayName);
        StringBuilder sb = new StringBuilder();
        for (String string : sources) {
            sb.append(string).append(",");
        }
        spUtils.putString(sourcesKey, sb.deleteCharAt(sb.length() - 1).toString());

        // 如果当前设备发生更改的话，同时更新ActionBar的显示名称
        if (serialNumber.equals(spUtils.optString(Constants.SP_KEY_CURRENT_DEVICE))) {
            spUtils.putString(targetKey, displayName);
        }
    }
}
