/*
 * Checks the cold start: the application object is the app's own class. Once drawn to a
 * screenshot, the login screen shows its username, password, login and sign-up controls and stays
 * open.
 */
package com.telvario.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvario.vehicle.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the launcher screen opens inside VehicleApplication. Its picture is saved as
 * target/screenshots/login.png.
 */
public class LauncherTest extends AppTestBase {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VehicleApplication);
        LoginActivity login = open(LoginActivity.class);
        draw(login, "login");
        assertTrue(login.findViewById(R.id.login_username).isShown());
        assertTrue(login.findViewById(R.id.login_password).isShown());
        assertTrue(login.findViewById(R.id.login_btn).isShown());
        assertTrue(login.findViewById(R.id.signup_btn).isShown());
        // With fresh preferences there is no saved login to skip past.
        assertEquals(false, login.isFinishing());
    }
}
