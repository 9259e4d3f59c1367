/*
 * Robolectric tests of track playback: the query screen with today, yesterday or a custom range,
 * the paged fetch of the seeded track, and the playback screen on both maps. seedLines sets pages
 * of 5, so today's 12 points come in pages of 5, 5 and 2 and end up in the static
 * PlayBackActivity.sPoints. A search opens a SweetAlertDialog whose title tells the outcome; play
 * confirms it and opens playback, whose control button is activated while playing. The time-zone
 * hooks around each test keep the seeded last half hour inside "today".
 */
package com.telvario.vehicle.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Polyline;
import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.PlayBackActivity;
import com.telvario.vehicle.activity.PlaybackSettingActivity;
import com.telvario.vehicle.handler.nmap.base.PlaybackBase;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.util.SPUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class PlaybackTest extends AppTestBase {

    /**
     * Default time zone from before the test, restored afterwards so no other test runs in the
     * changed zone.
     */
    private TimeZone mZone;

    /**
     * The seeded track lies in the last half hour: the phone's day is set to be at its midday, so
     * that "today" holds the whole track whenever the test runs.
     */
    @Before
    public void middayZone() {
        mZone = TimeZone.getDefault();
        // Picks the whole-hour offset that puts local time at noon: at 15:40 UTC the offset is -3,
        // giving 12:40 local, so the preceding half hour falls on the same local day.
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset < -11 ? offset + 24 : offset)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    @Override
    protected String seedLines() {
        // Added to the base seed so the platform returns track points in pages of 5.
        return "page 5";
    }

    private PlaybackSettingActivity openQuery() {
        return openFromMenu(1, PlaybackSettingActivity.class);
    }

    /**
     * Waits until the dialog reaches the expected title and returns it so the caller can press its
     * buttons.
     */
    private SweetAlertDialog search(PlaybackSettingActivity query, String expectedTitle) {
        click(query, R.id.btn_search);
        SweetAlertDialog dialog = (SweetAlertDialog) latestDialog();
        waitFor(expectedTitle, () -> expectedTitle.equals(dialog.getTitleText()));
        return dialog;
    }

    /**
     * Confirming the found dialog starts playback, which openStarted then builds.
     */
    private PlayBackActivity play(PlaybackSettingActivity query) {
        SweetAlertDialog found = search(query, "查询到历史数据");
        assertTrue(found.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick());
        return openStarted(PlayBackActivity.class);
    }

    @Test
    public void todaysTrackIsFoundPageByPageAndPlayOpensPlayback() {
        PlaybackSettingActivity query = openQuery();
        assertTrue(((RadioButton) query.findViewById(R.id.rb_today)).isChecked());
        // Cancelling the first result must leave the query screen able to search again.
        SweetAlertDialog cancelled = search(query, "查询到历史数据");
        assertTrue(cancelled.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick());
        play(query);
        TreeSet<Long> times = new TreeSet<>();
        long last = 0;
        // The >= check fails if a page comes back out of order or twice, and the set of distinct
        // times must reach 12, so no page is missed.
        for (GPSPoint point : PlayBackActivity.sPoints) {
            times.add(point.getTime());
            assertTrue("one search's points, in time order", point.getTime() >= last);
            last = point.getTime();
        }
        assertEquals("all 12 points over pages of 5", 12, times.size());
    }

    @Test
    public void failedQueryEndsItsProgress() throws Exception {
        PlaybackSettingActivity query = openQuery();
        // A failed query must show the timeout toast and also close its progress dialog.
        platform("__apply", "outage 1");
        click(query, R.id.btn_search);
        SweetAlertDialog progress = (SweetAlertDialog) latestDialog();
        waitForToast(string(R.string.hint_request_timeout));
        assertFalse(progress.isShowing());
    }

    @Test
    public void playbackKeepsItsTrackWhenTheScreenIsRecreated() throws Exception {
        // recreate destroys and rebuilds the activity; the new instance must still start playing
        // the same track.
        PlayBackActivity playback = controller(play(openQuery())).recreate().get();
        draw(playback, "playback-recreated");
        waitFor("playing", playback.findViewById(R.id.playback_control_btn)::isActivated);
    }

    @Test
    public void yesterdayHoldsNoTrack() {
        PlaybackSettingActivity query = openQuery();
        ((RadioButton) query.findViewById(R.id.rb_yesterday)).performClick();
        // With local noon set, yesterday lies before the seeded half hour, so the search finds
        // nothing.
        search(query, "没有数据");
    }

    @Test
    public void customRangeIsPickedAndAStartAfterTheEndIsRefused() {
        PlaybackSettingActivity query = openQuery();
        ((RadioButton) query.findViewById(R.id.rb_custom)).performClick();
        assertEquals(View.VISIBLE, query.findViewById(R.id.ll_start_container).getVisibility());
        assertEquals(View.VISIBLE, query.findViewById(android.R.id.text2).getVisibility());

        click(query, R.id.tv_start_date);
        waitFor("date picker", () -> query.getFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog date = (DatePickerDialog) query.getFragmentManager().findFragmentByTag("datePicker");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Picking yesterday as the start date fills the end date with the same day, both shown as
        // yyyy/MM/dd.
        date.onDayOfMonthSelected(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        date.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        String day = String.format("%d/%02d/%02d", yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1,
                yesterday.get(Calendar.DAY_OF_MONTH));
        assertEquals(day, ((TextView) query.findViewById(R.id.tv_start_date)).getText().toString());
        assertEquals(day, ((TextView) query.findViewById(R.id.tv_end_date)).getText().toString());

        // Start 12:00 and end 08:00 on the same day is refused with a toast when searching.
        pickTime(query, R.id.tv_start_time, 12);
        pickTime(query, R.id.tv_end_time, 8);
        assertEquals("12:00:00", ((TextView) query.findViewById(R.id.tv_start_time)).getText().toString());
        click(query, R.id.btn_search);
        assertEquals("开始时间不能大于结束时间", ShadowToast.getTextOfLatestToast());

        // An end of 23:00 makes the range valid, and yesterday holds no track, so the search ends
        // in 没有数据.
        pickTime(query, R.id.tv_end_time, 23);
        search(query, "没有数据");
    }

    /**
     * Opens the time picker for the field, sets the hour with minute 0 and confirms; waiting for
     * the picker's view and then for its removal keeps the next call from finding the previous
     * picker.
     */
    private static void pickTime(PlaybackSettingActivity query, int field, int hour) {
        click(query, field);
        waitFor("time picker", () -> query.getFragmentManager().findFragmentByTag("timePicker") != null
                && query.getFragmentManager().findFragmentByTag("timePicker").getView() != null);
        View picker = query.getFragmentManager().findFragmentByTag("timePicker").getView();
        find(picker, RadialPickerLayout.class).setTime(new Timepoint(hour, 0));
        picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        waitFor("time picker closed", () -> query.getFragmentManager().findFragmentByTag("timePicker") == null);
    }

    /**
     * Each step of the drawn track starts where the one before ended, so no point is skipped.
     */
    private static void assertStepsJoin(PlayBackActivity playback) throws Exception {
        // Reads the activity's private mPlaybackBase and its mPolyLineList; renaming either field
        // makes the lookup throw NoSuchFieldException.
        Field handler = PlayBackActivity.class.getDeclaredField("mPlaybackBase");
        handler.setAccessible(true);
        Field lines = PlaybackBase.class.getDeclaredField("mPolyLineList");
        lines.setAccessible(true);
        List<?> steps = (List<?>) lines.get(handler.get(playback));
        for (int i = 1; i < steps.size(); i++) {
            // Step i must begin at the last point of step i-1: steps [A,B] then [B,C] pass, [A,B]
            // then [C,D] fail at step 1.
            List<LatLng> before = ((Polyline) steps.get(i - 1)).getPoints();
            assertEquals("step " + i, before.get(before.size() - 1), ((Polyline) steps.get(i)).getPoints().get(0));
        }
    }

    @Test
    public void playbackDrawsTheTrackAndEndsWithItsDialogOnBothMaps() throws Exception {
        // Gaode first, then Baidu; map_id is set before play so the playback screen opens on that
        // map.
        for (int mapId : new int[]{1361, 1360}) {
            PlaybackSettingActivity query = openQuery();
            SPUtils.getInstance().putInt("map_id", mapId);
            PlayBackActivity playback = play(query);
            draw(playback, "playback-" + mapId);
            View button = playback.findViewById(R.id.playback_control_btn);
            SeekBar progress = playback.findViewById(R.id.playback_process);
            waitFor("playing", button::isActivated);

            // Each press toggles between paused and playing.
            button.performClick();
            assertFalse("paused", button.isActivated());
            button.performClick();
            assertTrue("playing again", button.isActivated());

            SeekBar speed = playback.findViewById(R.id.playback_speed);
            // Speed runs 0..9; the touch callbacks are called by hand around setProgress, as a
            // drag would call them, so the screen takes up the new speed.
            assertEquals(9, speed.getMax());
            playback.onStartTrackingTouch(speed);
            speed.setProgress(9);
            playback.onStopTrackingTouch(speed);
            waitFor("progress", () -> progress.getProgress() > 3);
            if (mapId == 1361) {
                // Only on Gaode, since assertStepsJoin casts each step to a Gaode polyline.
                assertStepsJoin(playback);
            }

            if (mapId == 1360) {
                BaiduMap map = find(playback.getWindow().getDecorView(), com.baidu.mapapi.map.MapView.class).getMap();
                assertEquals("设备编码:" + DEVICE_1, ((TextView) map.getInfoWindow().getView()
                        .findViewById(R.id.text_serialnumber)).getText().toString());
                // Seeks back to 2 through the same touch callbacks; afterwards exactly one Baidu
                // polyline may remain on the map.
                playback.onStartTrackingTouch(progress);
                progress.setProgress(2);
                playback.onStopTrackingTouch(progress);
                int lines = 0;
                for (Object overlay : map.getOverlays()) {
                    lines += overlay instanceof com.baidu.mapapi.map.Polyline ? 1 : 0;
                }
                assertEquals("seeking back redraws the track from its start", 1, lines);
            }

            // Playing to the end shows the completion dialog, stops the button and rewinds
            // progress to 0.
            waitFor("completion dialog", () -> latestDialog() instanceof SweetAlertDialog
                    && string(R.string.hint_history_play_success_hint).equals(((SweetAlertDialog) latestDialog()).getTitleText()));
            assertFalse(button.isActivated());
            assertEquals(0, progress.getProgress());
        }
    }
}
