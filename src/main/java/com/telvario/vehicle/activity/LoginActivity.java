/*
 * Handles sign-in. A stored login flag skips the form; otherwise the user name and password are
 * checked for emptiness and posted to the logon API, and a positive Id saves the session fields to
 * preferences. A second request then fetches the account's devices. A non-empty list opens
 * MainActivity and finishes this screen, while an empty list or an error clears preferences and
 * leaves the form open. mLoginProcess is set when the loading dialog opens and cleared only in
 * dismissLoadingDialog, so repeated taps are ignored while either request is pending. The password
 * field also switches between hidden and plain text when its right-hand icon is tapped.
 */
package com.telvario.vehicle.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvario.vehicle.MainActivity;
import com.telvario.vehicle.R;
import com.telvario.vehicle.base.BaseActivity;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.DataUtil;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.PhoneUtil;
import com.telvario.vehicle.util.SPUtils;
import com.telvario.vehicle.util.Utils;
import com.telvario.vehicle.util.ViewUtils;
import com.telvario.vehicle.util.VolleyUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    private EditText mEtUserName;
    private EditText mEtPassword;
    private Dialog mLoadingDialog;
    /**
     * True from requestLogin until dismissLoadingDialog; doLogin does nothing while it is set.
     */
    private boolean mLoginProcess;
    /**
     * True while the password is displayed as plain text, and false while it is masked.
     */
    private boolean mHidePassword;
    /**
     * Holds the credentials that were actually sent, so the success handler saves exactly those
     * values even if the fields are edited during the request.
     */
    private String mUserName;
    private String mPassword;
    private SPUtils mSPUtils;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSPUtils = SPUtils.getInstance();
        setupView();

        // 已经登录过，自动登录
        if (checkIsLogin()) {
            // Auto-login path: the token is refreshed through DataUtil. If no current device is
            // stored, the device list is fetched; otherwise the app goes straight to MainActivity.
            DataUtil.updateToken(false, this);
            if (Common.getCurrentSerialNumber().isEmpty()) {
                queryDevices();
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    private void setupView() {
        mEtUserName = (EditText) findViewById(R.id.login_username);
        mEtPassword = (EditText) findViewById(R.id.login_password);
        mEtPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    EditText et = (EditText) v;
                    // Index 2 of getCompoundDrawables is the right-hand drawable. A press counts
                    // as an icon tap when x is within the icon width plus 20 px of the right edge;
                    // for example, width 600 and icon 48 give x ≥ 532.
                    Drawable drawable = et.getCompoundDrawables()[2];
                    if (event.getX() >= (et.getWidth() - drawable.getBounds().width() - 20)) {
                        if (mHidePassword) {
                            mHidePassword = false;
                            et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.z_gps_login_lock, 0, R.drawable.password_cansee, 0);
                            et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        } else {
                            mHidePassword = true;
                            et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.z_gps_login_lock, 0, R.drawable.password_bukejian, 0);
                            et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }
                        // The touch is consumed and performClick is called so click handling still
                        // sees it. Touches elsewhere return false and reach normal text editing.
                        v.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.signup_btn).setOnClickListener(this);
    }

    private boolean checkIsLogin() {
        return mSPUtils.optBoolean(Constants.SP_KEY_IS_LOGIN);
    }

    /**
     * 判断账号密码是否为空
     */
    private boolean isEmpty() {
        // Returns true when either field is empty. The user name is checked first, so only one
        // field gets the error and the focus at a time.
        boolean ret = true;
        String username = mEtUserName.getText().toString();
        String password = mEtPassword.getText().toString();
        if (username.isEmpty()) {
            mEtUserName.setError(ViewUtils.generateErrorSpanString(getString(R.string.validation_login_username_empty)));
            mEtUserName.requestFocus();
        } else if (password.isEmpty()) {
            mEtPassword.setError(ViewUtils.generateErrorSpanString(getString(R.string.validation_login_password_empty)));
            mEtPassword.requestFocus();
        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signup_btn:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.login_btn:
                if (!Utils.isOnline(this)) {
                    Toast.makeText(this, getString(R.string.validation_network_error), Toast.LENGTH_SHORT).show();
                } else {
                    doLogin();
                    // 隐藏输入法
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;
        }
    }

    private void doLogin() {
        if (!mLoginProcess) {
            if (!isEmpty()) {
                requestLogin(false);
            }
        }
    }

    private void requestLogin(boolean isExperience) {
        showLoadingDialog();
        mLoginProcess = true;

        if (isExperience) {
            mUserName = "10000000000";
            mPassword = "PASSWORD_PLACEHOLDER";
        } else {
            mUserName = mEtUserName.getText().toString();
            mPassword = mEtPassword.getText().toString();
        }

        HashMap<String, String> params = new HashMap<>(1);
        params.put("Password", mPassword);
        params.put("User", mUserName);
        params.put("AccountType", "1");

        params.put("GUID", PhoneUtil.getIMEI(this));
        params.put("PlatForm", PhoneUtil.getPlatform());
        params.put("TerminalModel", PhoneUtil.getModel());

        // 登录
        VolleyUtil.jsonObjectRequest("https://tracker.example/WebApi/Account/Logon",
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // optInt gives 0 for a missing or non-numeric Id, so such a reply counts
                        // as a failed login, just like a zero or negative Id.
                        int id = response.optInt("Id");
                        Log.d(TAG, "login id: " + id);
                        if (id <= 0) {
                            dismissLoadingDialog();
                            Toast.makeText(LoginActivity.this,
                                    getString(R.string.validation_username_or_password_error),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // 登录成功，缓存用户信息
                            mSPUtils.putBoolean(Constants.SP_KEY_IS_LOGIN, true);
                            // Saved before queryDevices because that request reads the user id,
                            // client type and token back from preferences.
                            mSPUtils.putString(Constants.SP_KEY_CLIENT_TYPE, response.optString("ClientType"));
                            mSPUtils.putString(Constants.SP_KEY_USER_ID, response.optString("Id"));
                            mSPUtils.putString(Constants.SP_KEY_TOKEN, response.optString("TokenPass"));
                            mSPUtils.putString(Constants.SP_KEY_USERNAME, mUserName);
                            mSPUtils.putString(Constants.SP_KEY_PASSWORD, mPassword);

                            // The loading dialog and mLoginProcess stay active during this second
                            // request and are released in its handlers.
                            queryDevices();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley failure, not only a timeout, shows the request-timeout hint
                        // and re-enables login.
                        dismissLoadingDialog();
                        Log.d(TAG, error.toString());
                        Toast.makeText(LoginActivity.this, getString(R.string.hint_request_timeout), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showLoadingDialog() {
        // Built once and reused. Making it non-cancelable keeps mLoginProcess and the visible
        // dialog in step, since only dismissLoadingDialog clears both.
        if (mLoadingDialog == null) {
            mLoadingDialog = ViewUtils.getDialog(this, R.layout.layout_dialog_login_process);
            mLoadingDialog.setCancelable(false);
        }
        mLoadingDialog.show();
    }

    // 根据登录返回的结果，查询用户 id 下的设备
    private void queryDevices() {
        // Reads the session fields from preferences rather than from a login reply, so the same
        // method serves a fresh login and auto-login.
        HashMap<String, String> params = new HashMap<>();
        params.put("Id", mSPUtils.optString(Constants.SP_KEY_USER_ID));
        params.put("ClientType", mSPUtils.optString(Constants.SP_KEY_CLIENT_TYPE));
        params.put("TokenPass", mSPUtils.optString(Constants.SP_KEY_TOKEN));
        VolleyUtil.stringRequest("https://tracker.example/WebApi/Device/GetDevicesByAccount",
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        // Dismissing first also clears mLoginProcess, whichever branch follows.
                        dismissLoadingDialog();

                        JSONArray array = JSONUtil.string2JSONArray(response);
                        if (array.length() == 0) {
                            Toast.makeText(LoginActivity.this, "帐号内没有设备", Toast.LENGTH_LONG).show();
                            // An account without devices is not kept logged in: preferences are
                            // cleared and the form stays open.
                            mSPUtils.clear();
                        } else {
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        dismissLoadingDialog();
                        mSPUtils.clear();
                        Toast.makeText(LoginActivity.this,
                                getString(R.string.validation_query_device_failure),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void dismissLoadingDialog() {
        mLoginProcess = false;
        // mLoadingDialog is still null when queryDevices runs from auto-login, because it is
        // created only in showLoadingDialog.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }
}
