/*
 * Holds the app's shared constants: the server base and the API addresses built from it,
 * SharedPreferences file and key names, fragment tags, home-menu codes, and the connection and
 * device state codes that Common and DeviceInfo compare against. Everything is static final, and
 * the private constructor blocks instances.
 */
package com.telvario.vehicle.util;

/**
 * 一些地方中用到的常量
 */
public class Constants {

    /**
     * Every API_ address below is formed by appending a path to this base, so it must end with a
     * slash.
     */
    public static final String SERVER = "http://api.vehicle-gps.example/";

    public static final int ID_BAIDU = 1360;
    public static final int ID_GAODE = 1361;

    // 记录在 SharedPreferences 中记录用户信息的文件名
    public static final String SP_FILE_USER_INFO = "com.telvario.vehicle.userinfo";
    // 与初始化状态和登录状态相关的常量
    public static final String SP_KEY_IS_INITIALIZED = "is_initalized";
    public static final String SP_KEY_IS_LOGIN = "logined";
    public static final String SP_KEY_USERNAME = "username";
    public static final String SP_KEY_PASSWORD = "password";
    // 地图与设备相关的常量
    public static final String SP_KEY_MAP_ID = "map_id";
    /**
     * Comma-joined serial numbers and display names in matching order. Common.handlerDeviceList
     * writes both, and Common's update and delete code uses one shared index across the two.
     */
    public static final String SP_KEY_DEVICES = "devices";
    public static final String SP_KEY_DISPLAY_NAMES = "display_names";
    /**
     * Serial number and display name of the device currently shown; handlerDeviceList falls back
     * to the list's first device when the stored serial is gone.
     */
    public static final String SP_KEY_CURRENT_DEVICE = "current_device_serialnumber";
    public static final String SP_KEY_CURRENT_DISPLAY_NAME = "display_name";
    // 请求接口时需要用到的常量
    public static final String SP_KEY_TOKEN = "_token";
    /**
     * Read by Common.getCommonRequestParamsMap to fill the Id, ClientType and TokenPass request
     * parameters.
     */
    public static final String SP_KEY_USER_ID = "Id";
    public static final String SP_KEY_APP_MENUS = "app_menus";
    public static final String SP_KEY_CLIENT_TYPE = "ClientType";

    // 记录是否有修改设备名称或者删除了设备的标记
    public static final String SP_KEY_MODIFY_DEVICE_INFO = "modify_device_info";
    public static final String SP_KEY_DEVICE_UPDATED = "device_updated";
    public static final String SP_KEY_DEVICE_DELETED = "device_deleted";
    public static final String SP_KEY_DISPLAY_NAME_UPDATED = "display_name_updated";

    // 未处理的离线消息
    public static final String SP_KEY_MISSED_MESSAGE_NOT_PROCESSED = "missed_message_not_processed";


    // Fragment 的 tag
    public static final String HOME_FRAGMENT_TAG = "home";
    public static final String DEVICE_LIST_FRAGMENT_TAG = "deviceList";

    /**
     *  ---------------- 与相关接口有关的常量 ----------------
     */
    // 登录 注册
    public static final String API_LOGON = Constants.SERVER + "WebApi/Account/Logon";
    public static final String API_REGISTER = Constants.SERVER + "WebApi/Account/CreateNetAccount";

    // 产品列表
    public static final String API_GET_PRODUCTS = Constants.SERVER + "WebApi/Device/GetDevicesByAccount";
    // 删除产品
    public static final String API_DELETE_PRODUCT = Constants.SERVER + "WebApi/Device/UnBindDeviceForUser";
    // 修改产品名称
    public static final String API_SET_PRODUCT_INFO = Constants.SERVER + "WebApi/Device/UpdateDeviceAttribute";

    public static final String API_GET_LAST_POWER = Constants.SERVER + "WebApi/GPSData/GetLastPowerDataBySns";
    public static final String API_LAST_POINT = Constants.SERVER + "WebApi/GPSData/GetLastTrackPoiDataBySns";
    public static final String API_MID_TIME_POINT = Constants.SERVER + "WebApi/GPSData/GetHistoryTrackPoiDataByTime";
    public static final String API_MORE_LAST_STATUS = Constants.SERVER + "WebApi/GPSData/GetLastStatusData";


    /**
     *  ---------------- 应用主页 ----------------
     */
    // 实时跟踪
    public static final int HOME_REAL_TIME_TRACKING = 1000;

    public static final int HOME_HISTORY = 1001;
    public static final int HOME_CHOOSE_MAP = 1002;
    public static final int HOME_SETTINGS = 1003;
    public static final int HOME_DEVICE_MANAGER = 1004;
    public static final int HOME_MONITORING = 1005;
    public static final int HOME_ADD_DEVICE = 1006;
    public static final int HOME_RESTART_DEVICE = 1011;
    public static final int HOME_INTERACTIVE_SEARCH = 1013;
    public static final int HOME_ABOUT = 1014;

    /**
     * ---------------- 在线状态 ----------------
     */
    public static final int CONNECTION_OUTLINE = 0;
    /**
     * DeviceInfo starts with PLACEHOLDER. Common.getDrawableByDeviceState maps online, offline and
     * PLACEHOLDER to their own drawables and any other value to the unknown-state drawable.
     */
    public static final int CONNECTION_ONLINE = 1;
    // 占位，即不显示在线或者离线
    public static final int PLACEHOLDER = -1;

    /**
     * ---------------- 车机状态 ----------------
     */
    public static final int DEVICE_STATE_FLY_MODE = 1;
    /**
     * Only fly mode and deep sleep change the icon in Common.getDeviceState; leaving fly mode and
     * waking keep the plain online or offline icon.
     */
    public static final int DEVICE_STATE_LEAVE_FLY_MODE = 2;
    public static final int DEVICE_STATE_DEPTH_SLEEP = 3;
    public static final int DEVICE_STATE_SLEEP_WAKE_UP = 4;

    private Constants() {
    }
}
