/*
 * Robolectric tests of the monitoring screen, which marks each device's last point on the map
 * chosen by "map_id" and refreshes the marks every minute. On Baidu the markers are read as
 * overlays, each with an extra-info bundle holding serialNumber, datetime and lat; on Gaode they
 * are read as screen markers, and the tap goes to the screen's private mMonitoringBase, read by
 * reflection, used as the marker click listener. Request errors and empty data are checked through
 * the progress dialog and a toast.
 */
package com.telvario.vehicle.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.MonitoringActivity;
import com.telvario.vehicle.util.SPUtils;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class MonitoringTest extends AppTestBase {

    /**
     * Casts every overlay to Marker, so it relies on the monitoring map holding markers only; any
     * other overlay type throws ClassCastException.
     */
    private static List<Marker> baiduMarkers(BaiduMap map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            markers.add((Marker) overlay);
        }
        return markers;
    }

    @Test
    public void everyDevicesLastPointIsMarkedTappedAndRefreshedEachMinute() throws Exception {
        loggedIn();
        SPUtils.getInstance().putInt("map_id", 1360);
        MonitoringActivity baiduScreen = openFromMenu(3, MonitoringActivity.class);
        SweetAlertDialog progress = (SweetAlertDialog) latestDialog();
        assertEquals("正在查询..", progress.getTitleText());
        BaiduMap baidu = find(baiduScreen.getWindow().getDecorView(), com.baidu.mapapi.map.MapView.class).getMap();
        // Only two markers: DEVICE_3 has no point, so just the first two devices are marked,
        // DEVICE_2 second.
        waitFor("markers", () -> !progress.isShowing() && baiduMarkers(baidu).size() == 2);
        Marker second = baiduMarkers(baidu).get(1);
        assertEquals(DEVICE_2, second.getExtraInfo().getString("serialNumber"));
        // The camera is centred on the first device's marker.
        assertEquals(baiduMarkers(baidu).get(0).getPosition().latitude, baidu.getMapStatus().target.latitude, 1e-9);

        // Tapping opens an info window of code, name and last position time, each line ending in a
        // newline; a map tap at the marker closes it again.
        assertTrue(baidu.performMarkerClick(second));
        String info = ((TextView) baidu.getInfoWindow().getView()).getText().toString();
        assertEquals("设备编码:" + DEVICE_2 + "\n设备名称:冷链车02\n最后定位时间:"
                + second.getExtraInfo().getString("datetime") + "\n", info);
        baidu.performMapClick(second.getPosition());
        assertEquals(null, baidu.getInfoWindow());

        // DEVICE_2's next point has latitude 22.6; after 60 s the screen must have fetched it.
        platform("__apply", "point " + DEVICE_2 + " 0 22.6 113.96 10 15 6 1");
        elapse(60_000);
        waitFor("refreshed marker", () -> baiduMarkers(baidu).size() == 2
                && baiduMarkers(baidu).get(1).getExtraInfo().getDouble("lat") == 22.6);

        // Left and come back to, the screen goes on refreshing.
        controller(baiduScreen).pause();
        // The point changes while paused, so latitude 22.61 can appear only if resuming restarts
        // the refresh.
        platform("__apply", "point " + DEVICE_2 + " 0 22.61 113.96 10 15 6 1");
        controller(baiduScreen).resume();
        waitFor("refreshed on return", () -> baiduMarkers(baidu).size() == 2
                && baiduMarkers(baidu).get(1).getExtraInfo().getDouble("lat") == 22.61);

        SPUtils.getInstance().putInt("map_id", 1361);
        MonitoringActivity gaodeScreen = open(MonitoringActivity.class);
        AMap amap = find(gaodeScreen.getWindow().getDecorView(), com.amap.api.maps2d.MapView.class).getMap();
        draw(gaodeScreen, "monitoring-1361");
        waitFor("Gaode marker on screen", () -> !amap.getMapScreenMarkers().isEmpty());
        // The private field name mMonitoringBase is looked up by reflection; renaming it makes
        // this throw NoSuchFieldException.
        Field handler = MonitoringActivity.class.getDeclaredField("mMonitoringBase");
        handler.setAccessible(true);
        AMap.OnMarkerClickListener listener = (AMap.OnMarkerClickListener) handler.get(gaodeScreen);
        com.amap.api.maps2d.model.Marker marker = amap.getMapScreenMarkers().get(0);
        assertTrue(listener.onMarkerClick(marker));
        waitFor("info window", marker::isInfoWindowShown);
        assertTrue(marker.getTitle().startsWith("设备编码:86000000000000"));
        assertTrue(marker.getSnippet().startsWith("设备名称: "));
    }

    @Test
    public void deviceWithoutANameIsTappedToo() throws Exception {
        String unnamed = "860000000000004";
        // Adds a fourth device with no display name and a point of its own, so three of the four
        // devices get markers.
        platform("__apply", "device " + USER + " " + unnamed + "\npoint " + unnamed + " 60 22.5 114.0 10 20 8 1");
        loggedIn();
        SPUtils.getInstance().putInt("map_id", 1360);
        MonitoringActivity screen = openFromMenu(3, MonitoringActivity.class);
        BaiduMap baidu = find(screen.getWindow().getDecorView(), com.baidu.mapapi.map.MapView.class).getMap();
        waitFor("markers", () -> baiduMarkers(baidu).size() == 3);
        Marker marker = baiduMarkers(baidu).get(2);
        assertEquals(unnamed, marker.getExtraInfo().getString("serialNumber"));
        assertTrue(baidu.performMarkerClick(marker));
        // The name line stays in the info window, only empty.
        assertTrue(((TextView) baidu.getInfoWindow().getView()).getText().toString().contains("\n设备名称:\n"));
    }

    @Test
    public void requestErrorTurnsTheProgressIntoTheTimeoutMessage() throws Exception {
        // Under the "outage 1" script the query fails: the progress dialog must turn into an error
        // titled 请求超时 and the request-location button stay hidden.
        platform("__apply", "outage 1");
        SPUtils.getInstance().putInt("map_id", 1361);
        MonitoringActivity monitoring = open(MonitoringActivity.class);
        SweetAlertDialog dialog = (SweetAlertDialog) latestDialog();
        waitFor("error", () -> dialog.getAlerType() == SweetAlertDialog.ERROR_TYPE);
        assertEquals("请求超时", dialog.getTitleText());
        assertEquals(View.GONE, monitoring.findViewById(R.id.map_request_location).getVisibility());
    }

    @Test
    public void devicesWithoutPointsShowNoData() {
        loggedIn();
        // Only DEVICE_3, which has no point, is listed, so the screen toasts 没有数据.
        SPUtils.getInstance().putString("devices", DEVICE_3);
        open(MonitoringActivity.class);
        waitForToast("没有数据");
    }
}
