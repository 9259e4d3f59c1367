/*
 * Shows live vehicle positions on a map and refreshes them every minute. onCreate picks a Baidu or
 * AMap MonitoringBase from the stored map id and builds request params holding the device serial
 * list. If the device is online, it shows a progress dialog and posts mMonitoringCallback. That
 * callback fetches the last points and reposts itself on the main handler. Each response clears
 * the map, centres the camera on the first point and adds markers for all points. onPause removes
 * the pending callback, onResume reposts it once monitoring has started, and every lifecycle call
 * is forwarded to the MonitoringBase.
 */
package com.telvario.vehicle.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.telvario.vehicle.R;
import com.telvario.vehicle.base.BaseActivity;
import com.telvario.vehicle.handler.nmap.MonitoringBaiDu;
import com.telvario.vehicle.handler.nmap.MonitoringGaoDe;
import com.telvario.vehicle.handler.nmap.base.MonitoringBase;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.DataUtil;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.SPUtils;
import com.telvario.vehicle.util.Utils;
import com.telvario.vehicle.util.VolleyUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitoringActivity extends BaseActivity implements View.OnClickListener {
  private static final String TAG = "MonitoringActivity";

  private MonitoringBase mMonitoringBase;
  private SweetAlertDialog mProgressDialog;
  private Map<String, String> mParams;

  // 定时刷新数据
  private Runnable mMonitoringCallback = new Runnable() {
    @Override
    public void run() {
      getLastPoints();
      // The repost is queued right after the asynchronous Volley request is issued, not when its
      // response arrives. Polls therefore run every 60 000 ms (1000 * 60) however long a request
      // takes. The chain stops only when removeCallbacks runs.
      Utils.getMainHandler().postDelayed(this, 1000 * 60);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before the lifecycle overrides below, all of which dereference mMonitoringBase.
    setupMonitoringBase(savedInstanceState);

    setToolbarTitle(R.string.view_text_monitoring_center);
    findViewById(R.id.map_view_type).setOnClickListener(this);
    findViewById(R.id.map_view_screen).setOnClickListener(this);
    // 这个按钮其实没用, 请求车辆位置, 这里就是定时刷新数据, 按钮隐藏吧
    findViewById(R.id.map_request_location).setVisibility(View.GONE);

    // Built once and reused by every poll, so the device list is the one stored when this screen
    // was created.
    mParams = Common.getCommonRequestParamsMap();
    mParams.put("ListSerialNumber", SPUtils.getInstance().optString(Constants.SP_KEY_DEVICES));

    monitoring();
  }

  @Override
  protected void onResume() {
    super.onResume();

    mMonitoringBase.onResume();
    // 恢复 onPause 停止的数据刷新
    if (mProgressDialog != null) {
      Utils.getMainHandler().removeCallbacks(mMonitoringCallback);
      Utils.getMainHandler().post(mMonitoringCallback);
    }
  }

  /**
   * 初始化MapHandler, 可以切换
   */
  private void setupMonitoringBase(Bundle savedInstanceState) {
    View mapContentView;
    // This is the same stored id that MapChoiceActivity writes, and any value other than the Baidu
    // id falls to the AMap view. The Baidu SDK is initialized before its ViewStub is inflated so
    // its MapView can be created.
    if (SPUtils.getInstance().optInt(Constants.SP_KEY_MAP_ID) == Constants.ID_BAIDU) {
      SDKInitializer.initialize(getApplicationContext());
      mapContentView = ((ViewStub) findViewById(R.id.stub_view_baidu_map)).inflate();
      mMonitoringBase = new MonitoringBaiDu(this, (MapView) mapContentView);
    } else {
      mapContentView = ((ViewStub) findViewById(R.id.stub_view_gaode_map)).inflate();
      mMonitoringBase = new MonitoringGaoDe(this, (com.amap.api.maps2d.MapView) mapContentView);
    }
    mMonitoringBase.onCreate(savedInstanceState);
  }

  @Override
  protected int getContentViewId() {
    return R.layout.activity_monitoring;
  }

  /**
   * 刷新车辆状态数据
   */
  private void monitoring() {
    // When offline only a toast appears and nothing is posted. mProgressDialog then stays null, so
    // onResume will not start polling either.
    if (!Utils.isOnline(this)) {
      Toast.makeText(this, getString(R.string.validation_network_error), Toast.LENGTH_SHORT).show();
    } else {
      mProgressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
      mProgressDialog.setTitleText("正在查询..");
      mProgressDialog.show();
      // 点击返回的时候, 取消加载, 取消刷新数据
      mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          VolleyUtil.cancelAllRequest();
        }
      });

      Utils.getMainHandler().post(mMonitoringCallback);
    }
  }

  /**
   * 获取最后一个车辆数据
   */
  private void getLastPoints() {
    String requestUrl = "https://gps-api.example/WebApi/GPSData/GetLastTrackPoiDataBySns";
    VolleyUtil.stringRequest(requestUrl, mParams, new Response.Listener<String>() {
      @Override
      public void onResponse(String res) {
        Log.d(TAG, res);
        mProgressDialog.dismiss();
        JSONArray data = JSONUtil.string2JSONArray(res);
        // When the body yields no array elements, it is read again as a JSON object and classified
        // by DataUtil.checkData. Statuses other than LOGOUT and NO_DATA show nothing.
        if (data.length() > 0) {
          List<GPSPoint> points = GPSPoint.parseFromArray(data);
          // Clearing before adding means each poll replaces the markers instead of piling them up,
          // and the camera follows the first point in the list.
          mMonitoringBase.clear();
          mMonitoringBase.updateCamera(points.get(0));
          mMonitoringBase.addMarkers(points);
        } else {
          JSONObject jsonResponse = JSONUtil.string2JSONObject(res);
          int errorStatus = DataUtil.checkData(jsonResponse);
          switch (errorStatus) {
            case DataUtil.LOGOUT:
              makeToast("查询失败，请稍后再试", Toast.LENGTH_LONG);
              break;
            case DataUtil.NO_DATA:
              makeToast("没有数据", Toast.LENGTH_LONG);
              break;
          }

        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        // On failure the same dialog is switched in place to an error dialog with a confirm button
        // rather than dismissed.
        mProgressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
        mProgressDialog.setConfirmText("确定");
        mProgressDialog.setTitleText("请求超时");
      }
    });
  }

  private void makeToast(String s, int duration) {
    Toast.makeText(this, s, duration).show();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.map_view_screen:
      case R.id.map_view_type:
        // The activated state is flipped before setMapTypeOrFullScreen reads it, so it already
        // holds the new mode. For the full-screen button, activated means the toolbar is hidden.
        v.setActivated(!v.isActivated());
        setMapTypeOrFullScreen(v);
        break;
    }
  }

  private void setMapTypeOrFullScreen(View view) {
    if (view.getId() == R.id.map_view_type) {
      // Alternates between the two types; any type other than normal switches back to normal.
      mMonitoringBase.setMapType(mMonitoringBase.getMapType() == MonitoringBase.MAP_TYPE_NORMAL
          ? MonitoringBase.MAP_TYPE_SATELLITE : MonitoringBase.MAP_TYPE_NORMAL);
    } else {
      if (view.isActivated()) {
        mToolbar.setVisibility(View.GONE);
      } else {
        mToolbar.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mMonitoringBase.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mMonitoringBase.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mMonitoringBase.onPause();
    // 数据刷新停止
    Utils.getMainHandler().removeCallbacks(mMonitoringCallback);
  }
}
