package com.telvario.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.telvario.vehicle.activity.LoginActivity;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric against the tracking platform stand-in (stubs/platform), started
 * once as its own process and reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String USER = "13800000001";
    protected static final String PASSWORD = "123456";
    protected static final String DEVICE_1 = "860000000000001";
    protected static final String DEVICE_2 = "860000000000002";
    protected static final String DEVICE_3 = "860000000000003";

    private static Process sPlatform;
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    private MainActivity mMain;

    @Before
    public void startFresh() throws Exception {
        startPlatform();
        platform("__reset", seedLines());
        // The app's singletons outlive one test in the sandbox: give each test a fresh start.
        Field prefs = SPUtils.class.getDeclaredField("sInstance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        SPUtils.initializeInstance(RuntimeEnvironment.getApplication());
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : mControllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Extra seed lines for this test's platform state.
     */
    protected String seedLines() {
        return "";
    }

    private static synchronized void startPlatform() throws Exception {
        if (sPlatform != null || answers()) {
            return;
        }
        File log = new File("target/platform-stand-in.log");
        sPlatform = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/platform/PlatformServer.java")
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(sPlatform::destroy));
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (!answers()) {
            assertTrue("platform stand-in did not start, see " + log, sPlatform.isAlive() && System.nanoTime() < deadline);
            Thread.sleep(200);
        }
    }

    private static boolean answers() {
        try {
            platform("__apply", "");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posts to the stand-in: "__reset" or "__apply" with seed lines, for example a device's report.
     */
    protected static String platform(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /**
     * The controller that runs an activity that the test opened, to pause, resume or recreate it.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : mControllers) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not opened by the test: " + activity);
    }

    /**
     * Opens the activity that the app started last, as Android would.
     */
    protected <T extends Activity> T openStarted(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /**
     * Idles the main looper until the condition holds; Volley answers arrive there.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Moves the fake clock on, letting timers run, then waits for what they ask.
     */
    protected static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Draws the window once, as the screen would: the maps report "loaded" after their first frame.
     * The picture is kept in target/screenshots.
     */
    protected static void draw(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    /**
     * Logs in from the launcher screen and opens the main screen.
     */
    protected MainActivity login(String user, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_username, user);
        type(login, R.id.login_password, password);
        click(login, R.id.login_btn);
        waitFor("main screen", login::isFinishing);
        return openStarted(MainActivity.class);
    }

    /**
     * The main screen of the seeded user, logged in once per test, with the account's devices.
     */
    protected MainActivity loggedIn() {
        if (mMain == null) {
            mMain = login(USER, PASSWORD);
            waitFor("devices", () -> !Common.getCurrentSerialNumber().isEmpty());
        }
        return mMain;
    }

    /**
     * Opens a screen from the home menu of the logged-in main screen.
     */
    protected <T extends Activity> T openFromMenu(int position, Class<T> type) {
        openMenu(loggedIn(), position);
        return openStarted(type);
    }

    /**
     * Opens a map screen from the home menu on the map (1361 Gaode, 1360 Baidu) for the device,
     * and draws it once so that the map loads.
     */
    protected <T extends Activity> T openMap(int position, Class<T> type, int mapId, String device) throws IOException {
        loggedIn();
        SPUtils.getInstance().putInt("map_id", mapId);
        SPUtils.getInstance().putString("current_device_serialnumber", device);
        T screen = openFromMenu(position, type);
        draw(screen, type.getSimpleName() + "-" + mapId + "-" + device);
        return screen;
    }

    /**
     * A device's display name is refused empty and over 20 characters, each with its toast.
     */
    protected static void assertNameChecks(View dialog, int field, int save) {
        EditText name = dialog.findViewById(field);
        name.setText("");
        dialog.findViewById(save).performClick();
        waitForToast(string(R.string.validation_display_name_empty));
        name.setText("123456789012345678901");
        dialog.findViewById(save).performClick();
        waitForToast(string(R.string.validation_display_name_too_long));
    }

    /**
     * Taps a home menu item (0 tracking, 1 playback, 2 map, 3 monitoring, 4 manage, 5 interactive,
     * 6 about).
     */
    protected static void openMenu(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.home_fragment_grid_view);
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
    }

    /**
     * The view of the dialog fragment that the activity shows under the tag.
     */
    protected static View dialog(FragmentActivity activity, String tag) {
        waitFor("dialog " + tag, () -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
