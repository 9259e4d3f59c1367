/*
 * Drives the login screen against the platform server, which each test here seeds with one extra
 * account that owns no devices. It covers a login that stores the session, local checks done
 * before any request, wrong credentials, the device-less account, no network, and the automatic
 * login that runs when the screen opens with a stored session.
 */
package com.telvario.vehicle.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.MainActivity;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.LoginActivity;
import com.telvario.vehicle.util.SPUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

    @Override
    protected String seedLines() {
        // The seed line gives a user name and a password; this account owns no devices.
        return "account 13900000000 abcdef";
    }

    @Test
    public void loginStoresTheSessionAndOpensTheMainScreen() {
        login(USER, PASSWORD);
        SPUtils prefs = SPUtils.getInstance();
        // Id and ClientType come back as "1" for the seeded USER, and the password is stored as
        // typed.
        assertTrue(prefs.optBoolean("logined"));
        assertEquals("1", prefs.optString("Id"));
        assertEquals("1", prefs.optString("ClientType"));
        assertEquals(USER, prefs.optString("username"));
        assertEquals(PASSWORD, prefs.optString("password"));
        assertFalse(prefs.optString("_token").isEmpty());
    }

    @Test
    public void emptyFieldsAreRefusedInOrderWithoutARequest() {
        LoginActivity login = open(LoginActivity.class);
        EditText user = login.findViewById(R.id.login_username);
        EditText password = login.findViewById(R.id.login_password);
        // Both fields are empty, yet only the username is marked, because the checks stop at the
        // first field that fails.
        click(login, R.id.login_btn);
        assertEquals(string(R.string.validation_login_username_empty), String.valueOf(user.getError()));
        assertNull(password.getError());

        user.setText(USER);
        click(login, R.id.login_btn);
        assertEquals(string(R.string.validation_login_password_empty), String.valueOf(password.getError()));
        // latestDialog staying null shows that no request was started.
        assertNull("no request was sent", latestDialog());
    }

    @Test
    public void wrongPasswordShowsItsError() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_username, USER);
        type(login, R.id.login_password, "654321");
        click(login, R.id.login_btn);
        waitForToast(string(R.string.validation_username_or_password_error));
        assertFalse(login.isFinishing());
        assertFalse(SPUtils.getInstance().optBoolean("logined"));
    }

    @Test
    public void accountWithoutDevicesIsToldSoAndForgotten() {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_username, "13900000000");
        type(login, R.id.login_password, "abcdef");
        click(login, R.id.login_btn);
        // The credentials are valid, so the refusal comes from the empty device list, and no token
        // may remain afterwards.
        waitForToast("帐号内没有设备");
        assertFalse(SPUtils.getInstance().optBoolean("logined"));
        assertEquals("", SPUtils.getInstance().optString("_token"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void withoutNetworkNothingIsSent() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat itself as offline; this is checked before any
        // request, so no dialog appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_username, USER);
        type(login, R.id.login_password, PASSWORD);
        click(login, R.id.login_btn);
        waitForToast(string(R.string.validation_network_error));
        assertNull(latestDialog());
    }

    @Test
    public void automaticLoginRefreshesTheTokenAndGoesOn() {
        login(USER, PASSWORD);
        SPUtils prefs = SPUtils.getInstance();
        // Waiting for a current device matters. When one is stored, reopening the login screen
        // goes straight on; the next test covers the case where it is missing.
        waitFor("current device", () -> !prefs.optString("current_device_serialnumber").isEmpty());
        String token = prefs.optString("_token");

        LoginActivity login = open(LoginActivity.class);
        // Finishing is asserted with no waiting, so the jump happens during setup, and the token
        // refresh arrives afterwards.
        assertTrue(login.isFinishing());
        openStarted(MainActivity.class);
        waitFor("new token", () -> !token.equals(prefs.optString("_token")));
    }

    @Test
    public void automaticLoginWithoutACurrentDeviceQueriesTheDevicesFirst() {
        login(USER, PASSWORD);
        SPUtils prefs = SPUtils.getInstance();
        waitFor("current device", () -> !prefs.optString("current_device_serialnumber").isEmpty());
        // An empty serial makes the login screen query the devices first, so finishing has to be
        // waited for here.
        prefs.putString("current_device_serialnumber", "");
        String token = prefs.optString("_token");

        LoginActivity login = open(LoginActivity.class);
        waitFor("main screen", login::isFinishing);
        openStarted(MainActivity.class);
        waitFor("new token", () -> !token.equals(prefs.optString("_token")));
    }
}
