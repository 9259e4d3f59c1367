/*
 * Covers the session around login. Logout is judged by what it leaves behind: the push account
 * unbound, the token service stopped, the token and login flag cleared, and the chosen map kept.
 * Two tests renew the token: once after the platform ages the session while a tracking screen
 * polls, and once by running the token service for its interval on the fake clock. The last test
 * sends push broadcasts and reads the receiver's log lines.
 */
package com.telvario.vehicle.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.MainActivity;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.LoginActivity;
import com.telvario.vehicle.activity.RealTimeTrackingActivity;
import com.telvario.vehicle.service.UpdateTokenService;
import com.telvario.vehicle.util.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class SessionTest extends AppTestBase {

    @Test
    public void logoutUnbindsPushClearsTheSessionButKeepsTheMapAndReturnsToLogin() {
        MainActivity main = login(USER, PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        // Login started the token service and bound the push account for USER.
        assertEquals(UpdateTokenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("PUSH_1", PushServiceFactory.getCloudPushService().getAccount());
        // A map choice set now must still be there after logout.
        SPUtils.getInstance().putInt("map_id", 1360);

        View logout = main.findViewById(R.id.main_logout);
        // The logout entry sits in the header menu, which has to be opened first.
        click(main, R.id.main_header_menu_btn);
        assertEquals(View.VISIBLE, logout.getVisibility());
        click(main, R.id.main_logout);

        assertNull(PushServiceFactory.getCloudPushService().getAccount());
        assertEquals(UpdateTokenService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", SPUtils.getInstance().optString("_token"));
        assertEquals(false, SPUtils.getInstance().optBoolean("logined"));
        assertEquals(1360, SPUtils.getInstance().optInt("map_id"));
        assertTrue(main.isFinishing());
        openStarted(LoginActivity.class);
    }

    @Test
    public void expiredTokenIsRenewedAndAnOpenTrackingScreenGoesOnWithIt() throws Exception {
        // Menu position 0 with map 1361 opens tracking for DEVICE_1, whose first seeded point has
        // speed 52.
        RealTimeTrackingActivity tracking = openMap(0, RealTimeTrackingActivity.class, 1361, DEVICE_1);
        TextView speed = tracking.findViewById(R.id.location_speed);
        waitFor("last point", () -> speed.getText().toString().equals(string(R.string.hint_location_speed, 52)));
        String token = SPUtils.getInstance().optString("_token");

        // Aging the session makes the next poll, after five seconds of fake time, get rejected,
        // and the app then stores a new token.
        platform("__apply", "age 3600");
        elapse(5000);
        waitFor("token renewed after LogOut", () -> !token.equals(SPUtils.getInstance().optString("_token")));

        // The 77 in this point line is the speed the screen must show next.
        platform("__apply", "point " + DEVICE_1 + " 0 22.55800 114.07600 77 33 9 1");
        elapse(5000);
        waitFor("new point tracked", () -> {
            // Each check moves the clock 200 ms further, so the polling timer keeps firing while
            // the test waits.
            elapse(200);
            return speed.getText().toString().equals(string(R.string.hint_location_speed, 77));
        });
    }

    @Test
    public void tokenServiceRenewsTheTokenAtItsInterval() {
        login(USER, PASSWORD);
        String token = SPUtils.getInstance().optString("_token");
        Robolectric.buildService(UpdateTokenService.class).create().startCommand(0, 1);
        // Advancing exactly INTERVAL, 600000 ms, fires the one scheduled refresh.
        elapse(UpdateTokenService.INTERVAL);
        waitFor("renewed token", () -> !token.equals(SPUtils.getInstance().optString("_token")));
    }

    @Test
    public void pushedMessageIsSplitIntoPrefixAndData() {
        Intent message = new Intent(MessageReceiver.ACTION_MESSAGE)
                .putExtra(MessageReceiver.EXTRA_CONTENT, "ALARM[{\"SerialNumber\":\"" + DEVICE_1 + "\"}]");
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        waitFor("message", () -> !ShadowLog.getLogsForTag("MyServiceReceiver").isEmpty());
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyServiceReceiver")) {
            logs.add(item.msg);
        }
        assertTrue(logs.toString(), logs.contains("prefix ALARM prefix length 5"));
        assertTrue(logs.toString(), logs.contains("data [{\"SerialNumber\":\"" + DEVICE_1 + "\"}]"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MessageReceiver.ACTION_MESSAGE)
                .putExtra(MessageReceiver.EXTRA_CONTENT, "PING"));
        waitFor("message without data", () -> ShadowLog.getLogsForTag("MyServiceReceiver").stream()
                .anyMatch(item -> item.msg.equals("prefix PING prefix length 4")));
    }
}
