/*
 * Tests the real-time tracking screen on both map providers. Map id 1360 yields a Baidu MapView
 * and 1361 an AMap MapView, and most tests run once per id. The tests check four things: the
 * detail panel shows the device's last point and then updates after a point is reported through
 * platform("__apply", ...); the map buttons toggle map type, full screen and recentring; the
 * toolbar icon changes after a status report; and cell fixes, low power, devices without points
 * and a 2004-dated point display as expected.
 */
package com.telvario.vehicle.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.RealTimeTrackingActivity;
import com.telvario.vehicle.handler.nmap.utils.BaiDuConverter;
import com.telvario.vehicle.model.GPSPoint;

import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

public class TrackingTest extends AppTestBase {

    private RealTimeTrackingActivity openTracking(int mapId, String device) throws Exception {
        return openMap(0, RealTimeTrackingActivity.class, mapId, device);
    }

    /**
     * Casts the view to TextView, so the id must name a TextView or the cast throws.
     */
    private static String text(RealTimeTrackingActivity tracking, int id) {
        return ((TextView) tracking.findViewById(id)).getText().toString();
    }

    @Test
    public void trackingShowsTheLastPointThenFollowsTheDevicesReports() throws Exception {
        // One speed per map id; the first iteration reports 77 while the AMap screen is open, and
        // the second reports 88 on Baidu.
        int[] speeds = {77, 88};
        int[] maps = {1361, 1360};
        // Speed of the device's last point before any report; the second iteration expects 77
        // here, the point reported by the first.
        int lastSpeed = 52;
        for (int i = 0; i < maps.length; i++) {
            // Copies i because the lambdas below capture only effectively final locals.
            int m = i;
            RealTimeTrackingActivity tracking = openTracking(maps[m], DEVICE_1);
            // Effectively final copy of lastSpeed for the lambda, since lastSpeed changes at the
            // end of each iteration.
            int shown = lastSpeed;
            waitFor("panel", () -> text(tracking, R.id.location_speed).equals(string(R.string.hint_location_speed, shown)));
            waitFor("address", () -> text(tracking, R.id.location_address).equals("地址:没有数据"));
            assertTrue(text(tracking, R.id.location_date).matches("时间:\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertEquals("定位方式:GPS", text(tracking, R.id.location_pattern));
            assertEquals("卫星:9颗", text(tracking, R.id.location_satellite));
            waitFor("power", () -> text(tracking, R.id.location_power).equals("电量:80%"));
            // Only id 1360 has a Baidu map to inspect; for 1361 the test checks just that an AMap
            // view exists.
            BaiduMap baidu = maps[m] == 1360 ? find(tracking.getWindow().getDecorView(), com.baidu.mapapi.map.MapView.class).getMap() : null;
            if (baidu != null) {
                assertTrue(baidu.getOverlays().get(0) instanceof Marker);
            } else {
                assertNotNull(find(tracking.getWindow().getDecorView(), com.amap.api.maps2d.MapView.class));
            }

            // Gives each iteration its own latitude: 22.558, then 22.559.
            double lat = 22.558 + m / 1000.0;
            // The app tells points apart by their second: report in a later one than the last.
            Thread.sleep(1100);
            platform("__apply", "point " + DEVICE_1 + " 0 " + lat + " 114.076 " + speeds[m] + " 33 9 1");
            elapse(5000);

            // Each check first advances time by 200 ms, so time keeps moving while the wait polls
            // for the new speed.
            waitFor("reported point tracked", () -> {
                elapse(200);
                return text(tracking, R.id.location_speed).equals(string(R.string.hint_location_speed, speeds[m]));
            });
            // Formats lat through the same string resource the screen uses, so both sides round
            // alike.
            assertEquals(string(R.string.hint_location_latitude, lat), text(tracking, R.id.location_latitude));
            if (baidu != null) {
                boolean line = false;
                // Passes if any overlay is a Polyline, wherever it sits in the list.
                for (Object overlay : baidu.getOverlays()) {
                    line |= overlay instanceof Polyline;
                }
                assertTrue("track drawn", line);
            }
            lastSpeed = speeds[m];
        }
    }

    @Test
    public void mapButtonsSwitchTypeFullScreenAndRecentre() throws Exception {
        for (int mapId : new int[]{1361, 1360}) {
            RealTimeTrackingActivity tracking = openTracking(mapId, DEVICE_1);
            waitFor("panel", () -> text(tracking, R.id.location_speed).length() > 0);
            View decor = tracking.getWindow().getDecorView();
            BaiduMap baidu = mapId == 1360 ? find(decor, com.baidu.mapapi.map.MapView.class).getMap() : null;
            // Exactly one of baidu and amap is non-null, and the ternaries below read whichever is
            // set.
            com.amap.api.maps2d.AMap amap = mapId == 1361 ? find(decor, com.amap.api.maps2d.MapView.class).getMap() : null;

            // The first click moves type 1 to 2, and the second moves it back to 1.
            click(tracking, R.id.map_view_type);
            assertEquals(2, baidu != null ? baidu.getMapType() : amap.getMapType());
            click(tracking, R.id.map_view_type);
            assertEquals(1, baidu != null ? baidu.getMapType() : amap.getMapType());

            // Full screen hides the toolbar and the detail panel, and a second click shows both
            // again.
            click(tracking, R.id.map_view_screen);
            assertEquals(View.GONE, tracking.findViewById(R.id.tool_bar).getVisibility());
            assertEquals(View.GONE, tracking.findViewById(R.id.detail_info_scroll_view).getVisibility());
            click(tracking, R.id.map_view_screen);
            assertEquals(View.VISIBLE, tracking.findViewById(R.id.tool_bar).getVisibility());
            assertEquals(View.VISIBLE, tracking.findViewById(R.id.detail_info_scroll_view).getVisibility());

            if (baidu != null) {
                // Moves the camera far away first, so the check below proves the button moved it
                // back.
                baidu.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(30, 120), 10));
                click(tracking, R.id.map_request_location);
                // The expected target is the GPS point run through the same Baidu conversion,
                // compared within 1e-9 degrees.
                LatLng expected = BaiDuConverter.point2LatLng(new GPSPoint(22.5563, 114.0744));
                assertEquals(expected.latitude, baidu.getMapStatus().target.latitude, 1e-9);
                assertEquals(expected.longitude, baidu.getMapStatus().target.longitude, 1e-9);
            }
        }
    }

    @Test
    public void toolbarIconFollowsTheDeviceStateEveryFiveSeconds() throws Exception {
        RealTimeTrackingActivity tracking = openTracking(1361, DEVICE_1);
        TextView extend = tracking.findViewById(R.id.toolbar_extend);
        // Index 0 is the left compound drawable; it starts with the online resource.
        waitFor("online icon", () -> extend.getCompoundDrawables()[0] != null
                && shadowOf(extend.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.device_state_online);
        platform("__apply", "status " + DEVICE_1 + " 0 3 0");
        // After the status report and 5000 ms of elapsed time, the icon must switch to the sleep
        // resource.
        elapse(5000);
        waitFor("sleep icon", () -> shadowOf(extend.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.device_state_sleep);
    }

    @Test
    public void cellFixLowPowerAndMissingPointsShowAsSuch() throws Exception {
        RealTimeTrackingActivity tracking = openTracking(1361, DEVICE_2);
        waitFor("power", () -> text(tracking, R.id.location_power).equals("电量:20%"));
        assertEquals("定位方式:基站", text(tracking, R.id.location_pattern));
        assertEquals("卫星:0颗", text(tracking, R.id.location_satellite));
        Spanned power = (Spanned) ((TextView) tracking.findViewById(R.id.location_power)).getText();
        // Low power is coloured red through the first ForegroundColorSpan on the power text.
        assertEquals(Color.RED, power.getSpans(0, power.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        RealTimeTrackingActivity empty = openTracking(1360, DEVICE_3);
        // Waits until no view with id device_no_gps_point is found, then expects an empty speed
        // field.
        waitFor("no GPS point", () -> empty.findViewById(R.id.device_no_gps_point) == null);
        assertFalse(text(empty, R.id.location_speed).length() > 0);
        assertTrue(find(empty.getWindow().getDecorView(), TextView.class) != null);

        // A point dated in 2004 is taken for today, at its own time of day.
        Calendar today = Calendar.getInstance();
        // A clone keeps today's fields; only the date and time of day are then replaced.
        Calendar in2004 = (Calendar) today.clone();
        in2004.set(2004, Calendar.JUNE, 15, 8, 30, 30);
        // The second field is the whole-second gap between now and the 2004 moment set above.
        platform("__apply", "point " + DEVICE_3 + " " + (today.getTimeInMillis() - in2004.getTimeInMillis()) / 1000
                + " 22.5 114.0 10 20 8 1");
        // Opens a new screen so it loads the newly reported point.
        RealTimeTrackingActivity amended = openTracking(1361, DEVICE_3);
        // Calendar months start at 0, hence the plus 1; the seconds are left out of the expected
        // prefix.
        String date = String.format(Locale.ROOT, "时间:%d/%02d/%02d 08:30:", today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        waitFor("point dated today", () -> text(amended, R.id.location_date).startsWith(date));
    }
}
