/*
 * Base screen for live tracking. It picks the Baidu or Gaode map from a saved setting, inflates
 * that map into its stub, and forwards lifecycle and saved-state calls to the TrackingBase
 * wrapper. init binds the detail rows and loads their format patterns; fillDetailInfo, the address
 * listener and the power callback fill those rows and color the text after the first ':'. Request
 * parameters carry the current serial number and get fresh tokens through EventBus while the
 * activity is registered, from onCreate to onDestroy. Subclasses supply the title and the map-load
 * listeners through overridable hooks.
 */
package com.telvario.vehicle.base;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.telvario.vehicle.R;
import com.telvario.vehicle.handler.nmap.TrackingBaiDu;
import com.telvario.vehicle.handler.nmap.TrackingGaoDe;
import com.telvario.vehicle.handler.nmap.base.TrackingBase;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.model.events.UpdateTokenEvent;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.SPUtils;
import com.telvario.vehicle.util.Utils;
import com.telvario.vehicle.util.VolleyUtil;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseLocationActivity extends BaseActivity implements View.OnClickListener {

    protected Handler mMainHandler = Utils.getMainHandler();
    protected TrackingBase mTrackingBase;
    protected TextView mDate;
    protected TextView mAltitude;
    protected TextView mAddress;
    protected TextView mLongitude;
    protected TextView mSpeed;
    protected TextView mSatellite;
    protected TextView mLatitude;
    protected TextView mPattern;
    protected TextView mPower;
    protected View mDeviceNoGPSPoint;
    protected boolean mIsTracking;
    /**
     * Latest point; the locate button does nothing while this is null.
     */
    protected GPSPoint mLastPoint;
    /**
     * Format patterns, indexed 0 to 8 in the order built in init: date, altitude, address,
     * longitude, speed, satellite, latitude, pattern, power.
     */
    protected String[] mRawTexts;
    protected Map<String, String> mParams;
    protected String mSerialnumber;
    protected static final int DELAYED = 1000 * 5;
    /**
     * Default blue span that highlight uses when no custom span is given.
     */
    protected ForegroundColorSpan mSpan;
    /**
     * Created lazily by getLastPower and kept, so token updates reach later power requests.
     */
    private Map<String, String> mGetPowerParams;
    private static final String TAG = "BaseLocationActivity";

    /**
     * Reads PowerValue from the first entry; an empty array leaves the power row unchanged. A
     * value of 25 or less gets a red span, otherwise highlight falls back to blue: 25 shows red
     * and 26 shows blue.
     */
    private final Response.Listener<String> mGetPowerResponse = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, response);
            JSONArray array = JSONUtil.string2JSONArray(response);
            if (array.length() > 0) {
                JSONObject object = array.optJSONObject(0);
                int power = object.optInt("PowerValue");
                String p = String.format(mRawTexts[8], power);
                ForegroundColorSpan span = power <= 25 ? new ForegroundColorSpan(Color.RED) : null;
                SpannableString spannableString = highlight(p, span);
                mPower.setText(spannableString);
            }
        }
    };
    private final Response.ErrorListener mGetPowerErrorResponse = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Failures only print the stack trace; the power row keeps its previous text.
            error.printStackTrace();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the tracking layout, so the map stubs and detail views exist for the
        // next two steps.
        super.onCreate(savedInstanceState);
        setupTrackingBase(savedInstanceState);
        init();
        // Registered after init so that mParams exists before onTokenUpdated can run.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onTokenUpdated(UpdateTokenEvent event) {
        mParams.put("TokenPass", event.getToken());
        // This map stays null until the first getLastPower call.
        if (mGetPowerParams != null) {
            mGetPowerParams.put("TokenPass", event.getToken());
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_real_time_tracking;
    }

    private void setupTrackingBase(Bundle savedInstanceState) {
        int mapId = SPUtils.getInstance().optInt(Constants.SP_KEY_MAP_ID);
        // Constants.ID_BAIDU selects Baidu; every other value selects Gaode.
        if (mapId == Constants.ID_BAIDU) {
            // The Baidu SDK is initialized with the application context before its MapView is
            // inflated.
            SDKInitializer.initialize(getApplicationContext());
            ViewStub stub = (ViewStub) findViewById(R.id.stub_view_baidu_map);
            View v = stub.inflate();
            mTrackingBase = new TrackingBaiDu(this, (MapView) v);
            // Each map type uses its own load-listener hook; both hooks return null here.
            mTrackingBase.setOnMapLoadListener(getOnMapLoadedCallBack());
        } else {
            ViewStub stub = (ViewStub) findViewById(R.id.stub_view_gaode_map);
            View v = stub.inflate();
            mTrackingBase = new TrackingGaoDe(this, (com.amap.api.maps2d.MapView) v);
            mTrackingBase.setOnMapLoadListener(getOnMapLoaded());
        }
        // Passes the saved state on so the map view can restore itself.
        mTrackingBase.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no token event is handled while the activity is torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        mTrackingBase.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mTrackingBase.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTrackingBase.onResume();
        // Starts the five-second status poll; the base onPause cancels it.
        runUpdateDeviceState();
    }

    @Override
    protected void onPause() {
        // super.onPause stops the status poll before the map is paused.
        super.onPause();
        mTrackingBase.onPause();
    }

    /**
     * Inflating replaces the ViewStub, so its id is no longer found afterwards; call this at most
     * once per activity.
     */
    protected void showIfDeviceNoGPSPoint() {
        ViewStub stub = (ViewStub) findViewById(R.id.device_no_gps_point);
        mDeviceNoGPSPoint = stub.inflate();
    }


    protected void init() {
        mParams = Common.getCommonRequestParamsMap();
        mSerialnumber = Common.getCurrentSerialNumber();
        mParams.put("ListSerialNumber", mSerialnumber);
        mSpan = new ForegroundColorSpan(Color.BLUE);

        // Subclasses must return a real string resource from getActivityTitle; the default -1 is
        // not one.
        setToolbarTitle(getActivityTitle());
        setToolbarDisplayName();
        // Immediate status update; the poll started in onResume repeats it every five seconds.
        updateDeviceState();

        RelativeLayout detailInfoParent = (RelativeLayout) findViewById(R.id.location_detail_info);
        mDate = (TextView) detailInfoParent.findViewById(R.id.location_date);
        mAltitude = (TextView) detailInfoParent.findViewById(R.id.location_altitude);
        mAddress = (TextView) detailInfoParent.findViewById(R.id.location_address);
        mLongitude = (TextView) detailInfoParent.findViewById(R.id.location_longitude);
        mSpeed = (TextView) detailInfoParent.findViewById(R.id.location_speed);
        mSatellite = (TextView) detailInfoParent.findViewById(R.id.location_satellite);
        mLatitude = (TextView) detailInfoParent.findViewById(R.id.location_latitude);
        mPattern = (TextView) detailInfoParent.findViewById(R.id.location_pattern);
        mPower = (TextView) detailInfoParent.findViewById(R.id.location_power);
        Resources resources = getResources();
        // This order fixes the indices read elsewhere, so reordering breaks fillDetailInfo and the
        // address and power callbacks.
        mRawTexts = new String[]{
                resources.getString(R.string.hint_location_date),
                resources.getString(R.string.hint_location_altitude),
                resources.getString(R.string.hint_location_address),
                resources.getString(R.string.hint_location_longitude),
                resources.getString(R.string.hint_location_speed),
                resources.getString(R.string.hint_location_satellite),
                resources.getString(R.string.hint_location_latitude),
                resources.getString(R.string.hint_location_pattern),
                resources.getString(R.string.hint_location_power),
        };


        findViewById(R.id.map_view_type).setOnClickListener(this);
        findViewById(R.id.map_view_screen).setOnClickListener(this);
        findViewById(R.id.map_request_location).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_view_screen:
            case R.id.map_view_type:
                // Toggled before the call so setMapTypeOrFullScreen sees the new state.
                v.setActivated(!v.isActivated());
                setMapTypeOrFullScreen(v);
                break;
            case R.id.map_request_location:
                if (mLastPoint != null) {
                    mTrackingBase.moveCameraToCurrentPosition(mLastPoint);
                }
                break;
        }
    }

    private void setMapTypeOrFullScreen(View view) {
        if (view.getId() == R.id.map_view_type) {
            // Toggles between normal and satellite. Any other current type becomes normal.
            int type = mTrackingBase.getMapType() == TrackingBase.MAP_TYPE_NORMAL
                    ? TrackingBase.MAP_TYPE_SATELLITE : TrackingBase.MAP_TYPE_NORMAL;
            mTrackingBase.setMapType(type);
        } else {
            // Activated means full screen: the toolbar and the detail panel are hidden until the
            // next tap shows them again.
            if (view.isActivated()) {
                mToolbar.setVisibility(View.GONE);
                findViewById(R.id.detail_info_scroll_view).setVisibility(View.GONE);
            } else {
                mToolbar.setVisibility(View.VISIBLE);
                findViewById(R.id.detail_info_scroll_view).setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Short toast that subclasses use to report a network failure.
     */
    protected void networkError() {
        Toast.makeText(this, getString(R.string.validation_network_error), Toast.LENGTH_SHORT).show();
    }

    protected void onResponseError() {
        Toast.makeText(this, getString(R.string.hint_request_timeout), Toast.LENGTH_SHORT).show();
    }

    /**
     * Hook for the Gaode load listener; the default supplies none unless a subclass overrides it.
     */
    protected AMap.OnMapLoadedListener getOnMapLoaded() {
        return null;
    }

    protected BaiduMap.OnMapLoadedCallback getOnMapLoadedCallBack() {
        return null;
    }

    protected int getActivityTitle() {
        return -1;
    }

    /**
     * Reuses one params map across calls and puts the serial number again each time; the listeners
     * above handle the reply.
     */
    protected void getLastPower() {
        if (mGetPowerParams == null) {
            mGetPowerParams = Common.getCommonRequestParamsMap();
        }
        mGetPowerParams.put("ListSerialNumber", mSerialnumber);
        VolleyUtil.stringRequest("https://api.tracking-service.example/WebApi/GPSData/GetLastPowerDataBySns",
                mGetPowerParams,
                mGetPowerResponse, mGetPowerErrorResponse);
    }

    protected final TrackingBase.OnGetAddressListener mGetAddressListener = new TrackingBase.OnGetAddressListener() {
        @Override
        public void onGetAddress(String address) {
            // Fills the address row with pattern 2 once the tracking wrapper resolves an address.
            mAddress.setText(highlight(String.format(mRawTexts[2], address)));
        }
    };

    /**
     * 高亮
     *
     * @param text 待处理文字
     * @return span
     */
    protected SpannableString highlight(CharSequence text) {
        return highlight(text, null);
    }

    /**
     * Colors from just after the first ':' to the end. For "Speed: 60" the colon is at index 5, so
     * indices 6 to 9 (" 60") are colored. With no ':', indexOf gives -1, start becomes 0 and the
     * whole text is colored.
     */
    protected SpannableString highlight(CharSequence text, ForegroundColorSpan custom) {
        String temp = text.toString();
        SpannableString spannableString = new SpannableString(temp);
        int start = temp.indexOf(':') + 1;
        int end = temp.length();
        spannableString.setSpan(custom == null ? mSpan : custom, start, end, 0);
        return spannableString;
    }

    protected void fillDetailInfo(GPSPoint point) {
        // Fills rows 0 to 7 from the point; the power row is filled only by the getLastPower
        // response.
        mDate.setText(highlight(String.format(mRawTexts[0],
                Utils.millisecond2Date(point.getTimeMilliSecond()))));
        mAltitude.setText(highlight(String.format(mRawTexts[1], point.getHigh())));
        mAddress.setText(highlight(String.format(mRawTexts[2], point.getAddress())));
        mLongitude.setText(highlight(String.format(mRawTexts[3], point.getLng())));
        // The cast truncates the speed, so 59.9 shows as 59.
        mSpeed.setText(highlight(String.format(mRawTexts[4], (int) (point.getSpeed()))));
        // When point.isStation() is true, the satellite count shows 0.
        mSatellite.setText(highlight(String.format(mRawTexts[5], point.isStation() ? 0 : point.getSates())));
        mLatitude.setText(highlight(String.format(mRawTexts[6], point.getLat())));
        mPattern.setText(highlight(String.format(mRawTexts[7], point.getPositionMode())));
    }

}
