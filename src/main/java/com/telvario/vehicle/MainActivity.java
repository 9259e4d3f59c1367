/*
 * Runs the app's main screen. On creation it registers for EventBus events, builds the views and
 * tab bar, shows the home fragment, fills the header from stored preferences, requests the
 * account's device list, starts the token-refresh service and binds the push account. Tab clicks
 * go through replaceFragment, which hides the home and device-list fragments and then shows,
 * adding it if needed, the one tagged for the clicked tab. Device data from the network goes into
 * Common, and setUserInfo reads it back to fill the header labels. Logout unbinds push, clears
 * preferences, stops the service and returns to the login screen.
 */
package com.telvario.vehicle;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvario.vehicle.activity.LoginActivity;
import com.telvario.vehicle.base.BaseActivity;
import com.telvario.vehicle.fragment.CheckVersionFragment;
import com.telvario.vehicle.fragment.DeviceListFragment;
import com.telvario.vehicle.fragment.HomeFragment;
import com.telvario.vehicle.fragment.UpdateDisplayNameFragment;
import com.telvario.vehicle.model.events.DevicesModifiedEvent;
import com.telvario.vehicle.model.events.ModifyDisplayNameEvent;
import com.telvario.vehicle.service.UpdateTokenService;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.DataUtil;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.SPUtils;
import com.telvario.vehicle.util.VersionHelper;
import com.telvario.vehicle.util.VolleyUtil;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    /**
     * Marks the selected tab view through its tag so setTabViewState can find it with
     * findViewWithTag; one tab child carries it at a time.
     */
    public static final String TAG_SELECTED = "SELECTED";
    /**
     * Set on every replaceFragment call to the view id of the tab being shown.
     */
    public int mCurrentActiveId;
    private TextView mTvSimNumber, mTvDeviceNumber, mTvDisplayName, mTvModifyDisplayName;
    public TextView mToolbarTitle, mToolbarExtend;
    private FrameLayout mContainer;
    private RelativeLayout mHeader;
    private View mLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; the two @Subscribe methods below receive events
        // only while registered.
        EventBus.getDefault().register(this);
        // init must run before setUserName, because setupView inside it assigns mTvSimNumber; in
        // the other order setUserName would dereference null.
        init();
        setUserName();
        // The request is asynchronous; the device and display-name labels are filled later in its
        // callbacks, not here.
        updateDevices();
        //开启服务，刷新token
        startService(new Intent(this, UpdateTokenService.class));
        bindAccount();
    }

    private void bindAccount() {
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        //拼接推送的账户 前缀和id
        String account = String.format("PUSH_%s", SPUtils.getInstance().optString(Constants.SP_KEY_USER_ID));
        // An example user id of 42 gives the account "PUSH_42". Success and failure are only
        // logged, with no retry.
        pushService.bindAccount(account, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "Bind Account Success");
            }

            @Override
            public void onFailed(String s, String s1) {
                Log.d(TAG, "Bind Account Failed");
            }
        });

    }

    private void unbindAccount() {
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // Unbinds without naming an account; logout carries on without waiting for this result.
        pushService.unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "unbind account success");
            }

            @Override
            public void onFailed(String s, String s1) {
                Log.d(TAG, "unbind account failed");
            }
        });
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    private void init() {
        // Sets the initialized flag on the first entry to this screen and leaves it unchanged on
        // later entries.
        boolean isInit = SPUtils.getInstance().optBoolean(Constants.SP_KEY_IS_INITIALIZED);
        if (!isInit) {
            SPUtils.getInstance().putBoolean(Constants.SP_KEY_IS_INITIALIZED, true);
        }
        // setupView must come first: replaceFragment calls hideLogoutMenu, which needs mLogout
        // from setupView.
        setupView();
        initTabBar();
        replaceFragment(R.id.home, getFragmentTagById(R.id.home));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * 检查是否是新版本
         */
        if (VersionHelper.isTiming()) {
            VersionHelper.check(MainActivity.this, new VersionHelper.OnCheckVersionListener() {
                @Override
                public void onNewVersion(JSONObject check) {
                    Log.d(TAG, check.toString());
                    CheckVersionFragment.newInstance(check.toString()).show(getSupportFragmentManager(), "CheckVersion");
                }

                @Override
                public void onNoUpdate() {
                    Log.d(TAG, "already new version");
                }
            });
        }
    }

    public void setUserName() {
        mTvSimNumber.setText(getString(R.string.hint_sim_number, SPUtils.getInstance().optString(Constants.SP_KEY_USERNAME)));
    }

    public void setSerialNumber() {
        String serialNumber = SPUtils.getInstance().optString(Constants.SP_KEY_CURRENT_DEVICE);
        // An empty serial leaves the label's previous text in place.
        if (!TextUtils.isEmpty(serialNumber)) {
            mTvDeviceNumber.setText(getString(R.string.hint_device_number, serialNumber));
        }
    }

    public void setDisplayName() {
        String displayName = Common.getCurrentDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            String show = displayName;
            int length = displayName.length();
            // Truncates only when the name is over 9 chars and over 12 bytes in the default
            // charset (UTF-8 on Android). Ten ASCII letters are 10 chars and 10 bytes, so they
            // stay whole. Ten CJK characters are 30 bytes, so they show as the first 9 plus "...".
            if (length > 9) {
                if (displayName.getBytes().length > 12) {
                    show = displayName.substring(0, 9).concat("...");
                }
            }
            mTvDisplayName.setText(getString(R.string.hint_display_name).concat(String.format(" %s", show)));
        }
    }

    private void setupView() {
        // Toolbar views are looked up inside mToolbar, which comes from BaseActivity; the back
        // button is hidden on this screen.
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarExtend = (TextView) mToolbar.findViewById(R.id.toolbar_extend);
        mToolbar.findViewById(R.id.toolbar_back).setVisibility(View.GONE);
        mTvDeviceNumber = (TextView) findViewById(R.id.main_device_number);
        mTvSimNumber = (TextView) findViewById(R.id.main_sim_number);
        mTvDisplayName = (TextView) findViewById(R.id.main_display_name);
        mTvModifyDisplayName = (TextView) findViewById(R.id.main_modify_display_name);
        mTvModifyDisplayName.setOnClickListener(this);
        mHeader = (RelativeLayout) findViewById(R.id.main_header);
        mContainer = (FrameLayout) findViewById(R.id.content_container);
        findViewById(R.id.main_header_menu_btn).setOnClickListener(this);
        mLogout = findViewById(R.id.main_logout);
        mLogout.setOnClickListener(this);
        // setFlags replaces every existing paint flag, so anti-aliasing has to be turned back on
        // after the underline is set.
        Paint paint = mTvModifyDisplayName.getPaint();
        paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        paint.setAntiAlias(true);
    }

    public void logout() {
        // Unbinding happens before the preferences are cleared. clear wipes the token and user id
        // that updateDevices and bindAccount read. finish removes this screen so back does not
        // return to it.
        unbindAccount();
        SPUtils.getInstance().clear();
        stopService(new Intent(MainActivity.this, UpdateTokenService.class));
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public void updateDevices() {
        Log.d(TAG, "updateDevices");
        // Parameters come from the stored token, client type and user id; the keys are the names
        // the server request uses.
        HashMap<String, String> map = new HashMap<>();
        map.put("TokenPass", SPUtils.getInstance().optString(Constants.SP_KEY_TOKEN));
        map.put("ClientType", SPUtils.getInstance().optString(Constants.SP_KEY_CLIENT_TYPE));
        map.put("Id", SPUtils.getInstance().optString(Constants.SP_KEY_USER_ID));
        String url = "https://gps-api.example/WebApi/Device/GetDevicesByAccount";
        VolleyUtil.stringRequest(url, map, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The body is tried as a JSON array first. A non-empty array goes to
                // Common.handlerDeviceList. Otherwise the body is parsed as an object and
                // classified by DataUtil.checkData, whose LOGOUT and NO_DATA cases only log.
                JSONArray response = JSONUtil.string2JSONArray(s);
                if (response.length() > 0) {
                    Common.handlerDeviceList(response);
                } else {
                    JSONObject obj = JSONUtil.string2JSONObject(s);
                    int check = DataUtil.checkData(obj);
                    switch (check) {
                        case DataUtil.LOGOUT:
                            Log.d(TAG, "LogOut");
                            break;
                        case DataUtil.NO_DATA:
                            Log.d(TAG, "No Data");
                            break;
                        default:
                            break;
                    }
                }
                // Runs after either branch, so the header refreshes from whatever device data
                // Common holds.
                setUserInfo();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                // On a network error, a current serial kept from an earlier load still refreshes
                // the header; with none, a long toast reports the failure.
                if (!Common.getCurrentSerialNumber().isEmpty()) {
                    setUserInfo();
                } else {
                    Toast.makeText(MainActivity.this, "查询帐号下设备失败", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private void setUserInfo() {
        setSerialNumber();
        setDisplayName();
        // The modify-name link is shown once a current device exists and is never hidden again
        // here.
        if (!Common.getCurrentSerialNumber().isEmpty()) {
            mTvModifyDisplayName.setVisibility(View.VISIBLE);
        }
    }

    public void showHeader() {
        if (mHeader.getVisibility() == View.GONE) {
            mHeader.setVisibility(View.VISIBLE);
        }
        // Re-anchors the container below the header each time it is shown.
        setLayoutRule(this.mHeader.getId());
    }

    public void showToolbar() {
        this.mToolbar.setVisibility(View.VISIBLE);
        // The toolbar and header are used one at a time: showing the toolbar hides the header, and
        // hideToolbar shows the header again.
        this.mHeader.setVisibility(View.GONE);
        setLayoutRule(mToolbar.getId());
    }

    private void setLayoutRule(int resId) {
        // New MATCH_PARENT params replace the container's existing ones, so any other layout rules
        // or margins from the XML are dropped.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, resId);
        mContainer.setLayoutParams(params);
    }

    public void hideToolbar() {
        this.mToolbar.setVisibility(View.GONE);
        showHeader();
    }

    protected void initTabBar() {
        ViewGroup tabBar = (ViewGroup) findViewById(R.id.tab_bar);
        // The first child starts selected and tagged.
        tabBar.getChildAt(0).setSelected(true);
        tabBar.getChildAt(0).setTag(TAG_SELECTED);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the already-selected tab is ignored, so its fragment is not hidden
                    // and shown again.
                    if (!v.isSelected()) {
                        setTabViewState(v);
                        replaceFragment(v.getId(), getFragmentTagById(v.getId()));
                    }
                }
            });
        }
    }

    private String getFragmentTagById(int resId) {
        // Only the home and devices_list ids have tags; any other id yields "unknown".
        String tag = "unknown";
        switch (resId) {
            case R.id.home:
                tag = Constants.HOME_FRAGMENT_TAG;
                break;
            case R.id.devices_list:
                tag = Constants.DEVICE_LIST_FRAGMENT_TAG;
                break;
        }
        return tag;
    }

    void hideAllFragment(FragmentManager manager) {
        Fragment home, devices;
        home = manager.findFragmentByTag(Constants.HOME_FRAGMENT_TAG);
        devices = manager.findFragmentByTag(Constants.DEVICE_LIST_FRAGMENT_TAG);
        // This transaction is committed separately from the one in replaceFragment; both commits
        // are queued and run in order.
        FragmentTransaction transaction = manager.beginTransaction();
        if (home != null) {
            transaction.hide(home);
        }
        if (devices != null) {
            transaction.hide(devices);
        }
        transaction.commit();
    }

    public void replaceFragment(int fragmentId, String tag) {
        mCurrentActiveId = fragmentId;
        hideLogoutMenu();
        Fragment active;
        FragmentManager manager = getSupportFragmentManager();
        hideAllFragment(manager);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // An existing fragment is found by tag and reused, so it keeps its state; a new one is
        // created only when none is found.
        active = manager.findFragmentByTag(tag);
        switch (fragmentId) {
            case R.id.home:
                if (active == null) {
                    active = HomeFragment.getInstance();
                }
                break;
            case R.id.devices_list:
                if (active == null) {
                    active = DeviceListFragment.getInstance();
                }
                break;
        }
        // Adding only when not yet added avoids attaching the same fragment twice. show reveals a
        // fragment hidden by hideAllFragment.
        if (!active.isAdded()) {
            transaction.add(R.id.content_container, active, tag);
        }
        transaction.show(active).commit();
    }

    public void hideLogoutMenu() {
        mLogout.setVisibility(View.GONE);
    }

    private void setTabViewState(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        // Finds the previous tab through TAG_SELECTED, clears its state and tag, then moves both
        // to the target.
        View selected = parent.findViewWithTag(TAG_SELECTED);
        selected.setSelected(false);
        selected.setTag(null);
        target.setTag(TAG_SELECTED);
        target.setSelected(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_header_menu_btn:
                // The menu button toggles the logout entry; switching tabs closes it through
                // hideLogoutMenu.
                mLogout.setVisibility(
                        mLogout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE
                );
                break;
            case R.id.main_logout:
                logout();
                break;
            case R.id.main_modify_display_name:
                modifyDisplayName();
                break;
        }
    }

    private void modifyDisplayName() {
        // The dialog is given the current display name and serial number read from Common.
        UpdateDisplayNameFragment.newInstance(Common.getCurrentDisplayName(),
                Common.getCurrentSerialNumber()
        ).show(getSupportFragmentManager(), "UpdateDisplayName");
    }

    @Subscribe
    public void onModifyDisplayNameEvent(ModifyDisplayNameEvent event) {
        // Re-reads the name from Common, so the label applies the same truncation rule as
        // setDisplayName.
        setDisplayName();
    }

    @Subscribe
    public void onDevicesModifyEvent(DevicesModifiedEvent event) {
        // Fetches the device list again. The updated flag below is set at once, before the request
        // completes.
        updateDevices();
        SPUtils.getInstance().putBoolean(Constants.SP_KEY_DEVICE_UPDATED, true);
    }
}
