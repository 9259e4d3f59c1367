/*
 * Base screen that activities here extend. It pins the font scale to 1.0, inflates the layout
 * chosen by getContentViewId, and makes the toolbar back button call finish(). It also provides
 * helpers for the toolbar title and name. updateDeviceState asks the server for the current
 * device's last connection and sleep status and shows the matching icon beside the toolbar's
 * extend text. runUpdateDeviceState repeats that on the main handler every five seconds until
 * onPause removes the pending run.
 */
package com.telvario.vehicle.base;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvario.vehicle.R;
import com.telvario.vehicle.model.events.LogoutErrorEvent;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.DataUtil;
import com.telvario.vehicle.util.Utils;
import com.telvario.vehicle.util.VolleyUtil;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {

    protected View mToolbar;
    /**
     * Last ConnStatus and SleepStatus read by updateDeviceState; optInt gives 0 for a missing key.
     */
    protected int mDeviceState;
    protected int mConnectionState;
    /**
     * Built once and reused, so onPause can remove exactly this runnable from the handler.
     */
    private Runnable mUpdateDeviceState;
    private static final String TAG = "BaseActivity";

    /**
     * EventBus calls this only while the object is registered; BaseActivity does not register
     * itself, but BaseLocationActivity does in onCreate.
     */
    @Subscribe
    public void onLogoutEvent(LogoutErrorEvent event) {
        DataUtil.updateToken(true, this);
    }

    private void keepFontScaleNormal() {
        // 字体固定,不缩放
        Configuration config = getResources().getConfiguration();
        config.fontScale = 1.0f;
        // A null DisplayMetrics keeps the current metrics, so only the configuration changes.
        getResources().updateConfiguration(config, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the inflated views already see the fixed scale.
        keepFontScaleNormal();
        setContentView(getContentViewId());
        mToolbar = findViewById(R.id.tool_bar);
        // Layouts without tool_bar skip the back-button wiring; a tool_bar must contain
        // toolbar_back.
        if (mToolbar != null) {
            mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Subclasses return their layout here; 0 is not a valid resource id.
     */
    protected int getContentViewId() {
        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied because a configuration change can bring back the system font scale.
        keepFontScaleNormal();
    }

    /**
     * Needs mToolbar, so the layout must include tool_bar.
     */
    protected void setToolbarDisplayName() {
        TextView toolbarExtend = (TextView) mToolbar.findViewById(R.id.toolbar_extend);
        toolbarExtend.setTextColor(Color.GRAY);
        toolbarExtend.setText(Common.getShortDisplayName());
    }

    protected void updateDeviceState() {
        final TextView toolbarExtend = (TextView) mToolbar.findViewById(R.id.toolbar_extend);
        // The padding is set once; later calls find 5 and leave it.
        if (toolbarExtend.getCompoundDrawablePadding() == 0) {
            toolbarExtend.setCompoundDrawablePadding(5);
        }
        Map<String, String> params = Common.getCommonRequestParamsMap();
        params.put("ListSerialNumber", Common.getCurrentSerialNumber());
        VolleyUtil.jsonArrayRequest(
                "https://api.tracking-service.example/WebApi/GPSData/GetLastStatusData", params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        // An empty array leaves the fields and the icon unchanged, and only the
                        // first entry is read.
                        if (array.length() > 0) {
                            JSONObject object = array.optJSONObject(0);
                            mConnectionState = object.optInt("ConnStatus");
                            mDeviceState = object.optInt("SleepStatus");
                            toolbarExtend.setCompoundDrawablesWithIntrinsicBounds(
                                    Common.getDrawableByDeviceState(mConnectionState, mDeviceState), 0, 0, 0);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the icon shows state (0, 0), as a response with both keys
                        // missing would; the fields keep their old values.
                        toolbarExtend.setCompoundDrawablesWithIntrinsicBounds(
                                Common.getDrawableByDeviceState(0, 0), 0, 0, 0);
                    }
                });
    }

    /**
     * The first update runs five seconds after this call, and each run posts the next one five
     * seconds later.
     */
    protected void runUpdateDeviceState() {
        if (mUpdateDeviceState == null) {
            mUpdateDeviceState = new Runnable() {
                @Override
                public void run() {
                    updateDeviceState();
                    Utils.getMainHandler().postDelayed(this, 5000L);
                }
            };
        }
        Utils.getMainHandler().postDelayed(mUpdateDeviceState, 5000L);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending run and so stops the loop; runUpdateDeviceState must be called again
        // to restart it.
        Utils.getMainHandler().removeCallbacks(mUpdateDeviceState);
    }

    protected void setToolbarTitle(int titleId) {
        TextView toolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(titleId);
    }

    protected void setToolbarTitle(String title) {
        TextView toolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
    }
}
