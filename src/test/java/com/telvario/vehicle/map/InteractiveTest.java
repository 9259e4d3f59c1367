/*
 * Robolectric tests of the screen that shows a device's last point and the phone's own position
 * together, on both the Gaode (1361) and Baidu (1360) maps. openInteractive grants location
 * permission and opens the screen from menu index 5, phoneAt feeds a location, and elapse moves
 * the clock forward so the screen's timers run. Each map is checked for the label giving the
 * straight-line distance, which assertDistance compares with a haversine distance from PHONE_LAT,
 * PHONE_LNG.
 */
package com.telvario.vehicle.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.InteractiveActivity;
import com.telvario.vehicle.handler.nmap.utils.BaiDuConverter;
import com.telvario.vehicle.model.GPSPoint;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class InteractiveTest extends AppTestBase {
    /**
     * The phone position fed by phoneAt and assumed by assertDistance; both rely on this one pair.
     */
    private static final double PHONE_LAT = 22.5400;
    private static final double PHONE_LNG = 114.0500;

    private InteractiveActivity openInteractive(int mapId, String device) throws Exception {
        // Fine and coarse location are both granted before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return openMap(5, InteractiveActivity.class, mapId, device);
    }

    private static void phoneAt(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // A GPS location 5 m accurate, stamped with the current wall-clock and elapsed-realtime
        // times, delivered through the shadow LocationManager.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
    }

    /**
     * The straight-line distance in metres that the screen states, checked against the
     * great-circle distance of the two GPS positions.
     */
    private static void assertDistance(String text, double deviceLat, double deviceLng) {
        // The label must hold an integer count of metres after 两者间的直线距离：, captured as group 1.
        Matcher m = Pattern.compile("两者间的直线距离：(\\d+)米").matcher(text);
        assertTrue(text, m.find());
        double dLat = Math.toRadians(deviceLat - PHONE_LAT);
        double dLng = Math.toRadians(deviceLng - PHONE_LNG);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(PHONE_LAT))
                * Math.cos(Math.toRadians(deviceLat)) * Math.pow(Math.sin(dLng / 2), 2);
        // Haversine on a 6,371,000 m sphere: for the device at 22.5563, 114.0744 this gives about
        // 3,093 m, and the shown value may differ by 1%, about 31 m.
        double expected = 2 * 6371000 * Math.asin(Math.sqrt(h));
        assertEquals(expected, Integer.parseInt(m.group(1)), expected * 0.01);
    }

    @Test
    public void devicePointAndOwnPositionAreJoinedOnBothMaps() throws Exception {
        // Gaode
        InteractiveActivity gaode = openInteractive(1361, DEVICE_1);
        // The progress dialog is retitled 正在获取当前位置 once the device point is in and the phone
        // position is awaited.
        SweetAlertDialog dialog = (SweetAlertDialog) latestDialog();
        waitFor("device point", () -> "正在获取当前位置".equals(dialog.getTitleText()));
        com.amap.api.maps2d.AMap amap = find(gaode.getWindow().getDecorView(), com.amap.api.maps2d.MapView.class).getMap();
        phoneAt(PHONE_LAT, PHONE_LNG);
        // Time is stepped one second at a time until the dialog closes, which happens once the
        // phone position is taken in.
        waitFor("own position", () -> {
            elapse(1000);
            return !dialog.isShowing();
        });
        // The last marker whose title starts with 两者间 carries the distance; if none matches, own
        // stays null and the next line fails.
        com.amap.api.maps2d.model.Marker own = null;
        for (com.amap.api.maps2d.model.Marker marker : amap.getMapScreenMarkers()) {
            own = marker.getTitle() != null && marker.getTitle().startsWith("两者间") ? marker : own;
        }
        assertDistance(own.getTitle(), 22.5563, 114.0744);
        assertTrue(own.getSnippet().startsWith("当前位置："));

        // Baidu, with the device point refreshed after 20 s
        InteractiveActivity baidu = openInteractive(1360, DEVICE_1);
        SweetAlertDialog baiduDialog = (SweetAlertDialog) latestDialog();
        BaiduMap map = find(baidu.getWindow().getDecorView(), com.baidu.mapapi.map.MapView.class).getMap();
        waitFor("device point", () -> "正在获取当前位置".equals(baiduDialog.getTitleText()));
        // Five seconds are moved on before waiting for the dialog to close.
        elapse(5000);
        waitFor("own position", () -> !baiduDialog.isShowing());
        String text = ((TextView) map.getInfoWindow().getView()).getText().toString();
        assertDistance(text, 22.5563, 114.0744);
        int markers = 0;
        int lines = 0;
        // The finished map must hold exactly two markers, device and phone, and one line joining
        // them.
        for (Overlay overlay : map.getOverlays()) {
            markers += overlay instanceof Marker ? 1 : 0;
            lines += overlay instanceof Polyline ? 1 : 0;
        }
        assertEquals(2, markers);
        assertEquals(1, lines);

        // The platform's next point for DEVICE_1 is 22.57, 114.09; 20 s later the screen asks for
        // it again.
        platform("__apply", "point " + DEVICE_1 + " 0 22.5700 114.0900 20 30 9 1");
        elapse(20_000);
        // Converted with BaiDuConverter so it compares with the marker's map coordinates.
        LatLng moved = BaiDuConverter.point2LatLng(new GPSPoint(22.57, 114.09));
        waitFor("device marker moved", () -> {
            elapse(5000);
            for (Overlay overlay : map.getOverlays()) {
                // The device marker is found by its interactive_gps_device icon; the first one
                // found decides the check.
                if (overlay instanceof Marker && ((Marker) overlay).getIcon().getResourceId() == R.drawable.interactive_gps_device) {
                    return Math.abs(((Marker) overlay).getPosition().latitude - moved.latitude) < 1e-9;
                }
            }
            return false;
        });
        assertDistance(((TextView) map.getInfoWindow().getView()).getText().toString(), 22.57, 114.09);
    }

    @Test
    public void missingOwnPositionShowsTheError() throws Exception {
        // No phoneAt call here, so after 5 s the dialog turns into an error titled 获取当前位置失败.
        openInteractive(1360, DEVICE_1);
        SweetAlertDialog dialog = (SweetAlertDialog) latestDialog();
        waitFor("device point", () -> "正在获取当前位置".equals(dialog.getTitleText()));
        elapse(5000);
        waitFor("error", () -> dialog.getAlerType() == SweetAlertDialog.ERROR_TYPE);
        assertEquals("获取当前位置失败", dialog.getTitleText());
    }

    @Test
    public void deviceWithoutAFixOrWithoutPointsIsShownSo() throws Exception {
        // DEVICE_2's point is set by the script below; DEVICE_3 has no point at all and must end
        // in the 没有获取到设备的最后定位点 title.
        platform("__apply", "point " + DEVICE_2 + " 60 0 0 0 0 0 2");
        InteractiveActivity noFix = openInteractive(1361, DEVICE_2);
        waitFor("no GPS point", () -> noFix.findViewById(R.id.device_no_gps_point) == null);

        openInteractive(1361, DEVICE_3);
        SweetAlertDialog dialog = (SweetAlertDialog) latestDialog();
        waitFor("no point", () -> "没有获取到设备的最后定位点".equals(dialog.getTitleText()));
    }
}
