package com.telvario.vehicle.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.MainActivity;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.AboutActivity;
import com.telvario.vehicle.activity.MapChoiceActivity;
import com.telvario.vehicle.util.SPUtils;
import com.telvario.vehicle.util.VersionHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Calendar;

public class SettingsTest extends AppTestBase {

    @Test
    public void mapChoiceShowsAndStoresTheChosenMap() {
        MapChoiceActivity choice = openFromMenu(2, MapChoiceActivity.class);
        // On a fresh run the Gaode button starts checked.
        assertTrue(((RadioButton) choice.findViewById(R.id.com_telvario_gaode_map)).isChecked());
        ((RadioButton) choice.findViewById(R.id.com_telvario_baidu_map)).performClick();
        assertEquals(1360, SPUtils.getInstance().optInt("map_id"));

        // A second screen must read the stored id back and check the Baidu button.
        MapChoiceActivity again = open(MapChoiceActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.com_telvario_baidu_map)).isChecked());
        ((RadioButton) again.findViewById(R.id.com_telvario_gaode_map)).performClick();
        assertEquals(1361, SPUtils.getInstance().optInt("map_id"));
    }

    @Test
    public void aboutOffersTheNewerVersionForDownload() {
        AboutActivity about = openFromMenu(6, AboutActivity.class);
        assertEquals("V 2.0.0.3", ((TextView) about.findViewById(R.id.text_version_name)).getText().toString());
        click(about, R.id.text_check_new_version);
        View dialog = dialog(about, "CheckVersion");
        assertEquals("V 2.0.1.0", ((TextView) dialog.findViewById(R.id.text_version_name)).getText().toString());
        // Confirming queues exactly one DownloadManager request for the newer package's address.
        dialog.findViewById(R.id.com_telvario_send_btn).performClick();

        DownloadManager downloads = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("http://tracker.example/download/vehicle-2.0.1.0.apk", request.getUri().toString());
        assertEquals(View.GONE, about.findViewById(R.id.text_already_new_version).getVisibility());
    }

    @Test
    public void aboutSaysWhenTheVersionIsTheNewest() throws Exception {
        platform("__apply", "version com.telvario.vehicle 338 2.0.0.3 http://tracker.example/download/vehicle.apk");
        AboutActivity about = open(AboutActivity.class);
        click(about, R.id.text_check_new_version);
        View newest = about.findViewById(R.id.text_already_new_version);
        waitFor("newest", () -> newest.getVisibility() == View.VISIBLE);
        assertNull(about.getSupportFragmentManager().findFragmentByTag("CheckVersion"));
    }

    @Test
    public void mainScreenChecksTheVersionOnlyEveryTwoDays() {
        MainActivity main = login(USER, PASSWORD);
        // A fresh login runs the version check once, which opens the CheckVersion dialog.
        dialog(main, "CheckVersion");

        // Midnight today as the last check time is too recent, so isTiming returns false.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        SPUtils.getInstance().putLong(VersionHelper.SP_KEY_CHECK_VERSION_TIME, today.getTimeInMillis());
        assertFalse(VersionHelper.isTiming());
        // Two days back, 2 × 24 × 3600 × 1000 = 172,800,000 ms, makes isTiming true; that call
        // also stores the time, so the call right after it returns false.
        SPUtils.getInstance().putLong(VersionHelper.SP_KEY_CHECK_VERSION_TIME,
                System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        assertTrue(VersionHelper.isTiming());
        assertFalse("the check time was stored", VersionHelper.isTiming());
    }
}
