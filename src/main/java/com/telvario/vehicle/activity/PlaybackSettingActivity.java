/*
 * Lets the user pick a query window (today, yesterday or a custom start and end date-time) and
 * loads the current device's history track points for it page by page. A search click fills
 * StartTime and EndTime in the shared request map via ensureParams, resets the collected list,
 * sends the request and shows a progress dialog. Each response either ends the search with "no
 * data", finishes it on a short page, or appends its points and asks again from the last point's
 * time. On confirm, the collected points are copied into PlayBackActivity.sPoints and the playback
 * screen is opened.
 */
package com.telvario.vehicle.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvario.vehicle.R;
import com.telvario.vehicle.base.BaseActivity;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.model.GPSPointAscOrder;
import com.telvario.vehicle.model.events.UpdateTokenEvent;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.DataUtil;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.Utils;
import com.telvario.vehicle.util.VolleyUtil;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

/**
 * 播放历史轨迹 设置 时段
 * 这里只显示选项，实际播放放到独立的 PlayBack 类中
 */
public class PlaybackSettingActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, Response.ErrorListener, Response.Listener<String> {

    private static final String TAG = "HistorySetting";

    private static final String DATE_TEMPLATE = "%s/%s/%s";
    private static final String TIME_TEMPLATE = "%s:%s:%s";

    /**
     * Both date views always show the same date, because setDateText writes the chosen date into
     * each of them.
     */
    private TextView mTvStartDate;
    private TextView mTvStartTime;
    private TextView mTvEndDate;
    private TextView mTvEndTime;

    private RadioGroup mRadioGroup;

    private View mStartHint;
    private View mEndHint;
    private View mStartContainer;
    private View mEndContainer;

    private SweetAlertDialog mLoadingDialog;

    /**
     * Request parameters shared by every request of this screen; ensureParams, token events and
     * the paging in onResponse all overwrite entries in it.
     */
    private Map<String, String> mParams;

    /**
     * Points gathered for the current search; null means no page with more than three points has
     * arrived since the last search click.
     */
    private List<GPSPoint> mGPSPointList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupView must run before init, because init writes today's date into the text views it
        // looks up.
        super.onCreate(savedInstanceState);
        setupView();
        init();
        // Registered so token refreshes reach mParams; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void setupView() {
        setToolbarTitle(R.string.activity_title_history_playback);
        mStartHint = findViewById(android.R.id.text1);
        mEndHint = findViewById(android.R.id.text2);

        mStartContainer = findViewById(R.id.ll_start_container);
        mEndContainer = findViewById(R.id.ll_end_container);

        mTvStartDate = (TextView) findViewById(R.id.tv_start_date);
        mTvStartTime = (TextView) findViewById(R.id.tv_start_time);
        mTvEndDate = (TextView) findViewById(R.id.tv_end_date);
        mTvEndTime = (TextView) findViewById(R.id.tv_end_time);

        mRadioGroup = (RadioGroup) findViewById(R.id.rb_group);
        mRadioGroup.setOnCheckedChangeListener(this);

        mTvStartDate.setOnClickListener(this);
        mTvEndDate.setOnClickListener(this);
        mTvStartTime.setOnClickListener(this);
        mTvEndTime.setOnClickListener(this);

        findViewById(R.id.btn_search).setOnClickListener(this);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_history_playback_setting;
    }

    private void init() {

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Both date views start at today's date so a custom search works without opening the
        // picker.
        setDateText(year, monthOfYear, dayOfMonth);

        mParams = Common.getCommonRequestParamsMap();
        // The serial number is set once here, so every history request from this screen queries
        // the same device.
        mParams.put("SerialNumber", Common.getCurrentSerialNumber());

    }

    @Override
    public void onClick(View v) {
        int clickId = v.getId();
        switch (clickId) {
            case R.id.tv_start_date:
            case R.id.tv_end_date:
                showDatePickerDialog();
                break;
            case R.id.tv_start_time:
            case R.id.tv_end_time:
                showTimePickerDialog(clickId);
                break;
            case R.id.btn_search:
                try {
                    // Throws when the custom start is after the end; the catch turns the message
                    // into a toast and no request is sent.
                    ensureParams();
                    // Clearing the list keeps points from an earlier search out of this one.
                    mGPSPointList = null;
                    getHistoryData();
                    // The dialog is created after the request is queued; the response callbacks
                    // later reuse this same instance to show the result.
                    mLoadingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
                    mLoadingDialog.setTitleText("正在查询");
                    mLoadingDialog.show();
                } catch (Exception e) {
                    makeToast(e.getMessage());
                }
                break;
        }
    }

    /**
     * The start and end date views share this picker, which opens on today and writes the chosen
     * day into both views, so a custom range always starts and ends on one day.
     */
    private void showDatePickerDialog() {
        Calendar now = Calendar.getInstance();
        int year =  now.get(Calendar.YEAR);
        int monthOfYear = now.get(Calendar.MONTH);
        int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        setDateText(year, monthOfYear, dayOfMonth);
                    }
                },
                year, monthOfYear, dayOfMonth);
        dpd.show(getFragmentManager(), "datePicker");
    }

    /**
     * The clicked view id decides which time view gets the result; the picker opens at 00:00 in
     * 24-hour mode.
     */
    private void showTimePickerDialog(final int id) {
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        if (id == R.id.tv_start_time) {
                            setTimeText(mTvStartTime, hourOfDay, minute);
                        } else {
                            setTimeText(mTvEndTime, hourOfDay, minute);
                        }
                    }
                },
                0, 0, true
        );
        tpd.show(getFragmentManager(), "timePicker");
    }

    @Subscribe
    public void onTokenUpdated(UpdateTokenEvent event) {
        // Keeps the token in mParams current, so later requests, including follow-up pages, send
        // the new value.
        mParams.put("TokenPass", event.getToken());
    }

    private void getHistoryData() {
        Log.d(TAG, "history request params : " + mParams.toString());
        VolleyUtil.stringRequest("https://gps-api.example/WebApi/GPSData/GetHistoryTrackPoiDataByTime",
                mParams, this, this);
    }

    /**
     * Today and yesterday take whole-day bounds from getTimes; custom joins each date and time
     * text into a "yyyy/MM/dd HH:mm:ss" string before parsing. An equal start and end is accepted.
     * If no radio button is checked, nothing is written and the previous StartTime and EndTime
     * stay in mParams.
     */
    private void ensureParams() throws Exception {
        int checkedRadioButtonId = mRadioGroup.getCheckedRadioButtonId();
        switch (checkedRadioButtonId) {
            case R.id.rb_today:
            case R.id.rb_yesterday:
                boolean yesterday = checkedRadioButtonId == R.id.rb_yesterday;
                Pair<Long, Long> times = getTimes(yesterday);
                setRequestTimesParams(times);
                break;
            case R.id.rb_custom:
                String startString = TextUtils.concat(mTvStartDate.getText().toString(),
                        " ", mTvStartTime.getText()).toString();
                String endString = TextUtils.concat(mTvEndDate.getText().toString(),
                        " ", mTvEndTime.getText()).toString();

                long start = Utils.parseString2Millisecond(startString);
                long end = Utils.parseString2Millisecond(endString);
                if (start - end > 0) {
                    throw new Exception("开始时间不能大于结束时间");
                }
                Log.d(TAG, Utils.millisecond2Date(start));
                Log.d(TAG, Utils.millisecond2Date(end));
                setRequestTimesParams(new Pair<>(start, end));
                break;
        }
    }

    /**
     * Converts milliseconds to whole seconds before storing them, e.g. 1500 ms becomes "1".
     */
    private void setRequestTimesParams(Pair<Long, Long> times) {
        String start = Long.toString(times.first/1000);
        String end = Long.toString(times.second/1000);
        mParams.put("StartTime", start);
        mParams.put("EndTime", end);
    }

    /**
     * Gives the span from 00:00:00 to 23:59:59 of today, or of yesterday when the flag is set. The
     * millisecond field is not reset, so both values keep the current milliseconds fraction, which
     * setRequestTimesParams drops when it divides by 1000.
     */
    public Pair<Long, Long> getTimes(boolean yesterday) {
        Calendar c = Calendar.getInstance();
        if (yesterday) {
            c.add(Calendar.DATE, -1);
        }

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        long start = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        long end = c.getTimeInMillis();

        return new Pair<>(start, end);

    }

    private void makeToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    private void setDateText(int year, int month, int day) {
        // Calendar months start at 0, so one is added: month 0 and day 5 give "01" and "05".
        String text = String.format(DATE_TEMPLATE, year, addZero(month + 1),
                addZero(day));
        mTvStartDate.setText(text);
        mTvEndDate.setText(text);
    }

    private void setTimeText(TextView target, int hour, int minute) {
        // The picker's seconds are ignored and always written as "00".
        target.setText(String.format(TIME_TEMPLATE, addZero(hour),
                addZero(minute), "00"));
    }

    private String addZero(int target) {
        // Pads to two digits: 7 gives "07", 12 stays "12".
        return target < 10 ? "0" + target : Integer.toString(target);
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_today:
            case R.id.rb_yesterday:
                setCustomVisible(View.GONE);
                break;
            case R.id.rb_custom:
                setCustomVisible(View.VISIBLE);
                break;
        }
    }

    private void setCustomVisible(int visibility) {
        mStartHint.setVisibility(visibility);
        mEndHint.setVisibility(visibility);
        mStartContainer.setVisibility(visibility);
        mEndContainer.setVisibility(visibility);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        makeToast(getString(R.string.hint_request_timeout));
        volleyError.printStackTrace();
        // Closing the dialog ends the search; points already gathered stay in mGPSPointList until
        // the next search click sets it to null.
        mLoadingDialog.dismiss();
    }

    @Override
    public void onResponse(String response) {
        Log.d(TAG, response);
        // A body containing "ErrorCode" is handed to DataUtil.checkData and ends the search as "no
        // data".
        if (response.contains("ErrorCode")) {
            DataUtil.checkData(response);
            responseNoData();
        } else {
            JSONArray array = JSONUtil.string2JSONArray(response);
            // A page of three or fewer points is taken as the last page. It finishes the search
            // only when more than three points were already gathered; otherwise, as with a first
            // page of three points, the result is "no data". Example: pages of 500 and then 2
            // points give 502 points and queryDone.
            if (array.length() <= 3) {
                if (mGPSPointList != null && mGPSPointList.size() > 3) {
                    List<GPSPoint> points = GPSPoint.parseFromArray(array);
                    Collections.sort(points, new GPSPointAscOrder());
                    mGPSPointList.addAll(points);
                    queryDone();
                } else {
                    responseNoData();
                }
            } else {
                // A page of more than three points starts the list on the first such page and then
                // asks for the next page.
                if (mGPSPointList == null) {
                    mGPSPointList = new ArrayList<GPSPoint>();
                }

                List<GPSPoint> points = GPSPoint.parseFromArray(array);
                Collections.sort(points, new GPSPointAscOrder());
                mGPSPointList.addAll(points);

                //获取最后一个点的时间
                String start = Long.toString(points.get(points.size() - 1).getTime());
                mParams.put("StartTime", start);
                getHistoryData();
            }
        }
    }

    private void responseNoData() {
        // Turns the open progress dialog into a result dialog instead of opening a new one.
        mLoadingDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        mLoadingDialog.setTitleText("没有数据");
        mLoadingDialog.setConfirmText("确定");
    }

    private void queryDone() {
        mLoadingDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        mLoadingDialog.setTitleText("查询到历史数据");
        mLoadingDialog.setConfirmText("播放");
        mLoadingDialog.setCancelText("取消");
        mLoadingDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                mLoadingDialog.dismiss();
                // The list is copied before it is cleared, so clearing it leaves the copy in
                // sPoints unchanged.
                PlayBackActivity.sPoints = new ArrayList<>(mGPSPointList);
                mGPSPointList.clear();
                mGPSPointList = null;
                startActivity(new Intent(PlaybackSettingActivity.this, PlayBackActivity.class));
            }
        });
    }
}
