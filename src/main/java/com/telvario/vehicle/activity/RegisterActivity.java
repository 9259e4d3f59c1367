/*
 * Collects a user name, password and confirmation, checks them locally, and posts the user name
 * and password to the account-creation endpoint through VolleyUtil. Both password fields share one
 * touch listener that switches them between plain and masked text when the right-hand icon is
 * tapped, and each field's tag records which mode it is in. Tapping sign-up runs validation, which
 * checks connectivity and then the empty, length and match checks in order. Only a passing result
 * sends the request, and the response's Code chooses between a success dialog that finishes the
 * screen and an error dialog.
 */
package com.telvario.vehicle.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvario.vehicle.R;
import com.telvario.vehicle.base.BaseActivity;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.Utils;
import com.telvario.vehicle.util.ViewUtils;
import com.telvario.vehicle.util.VolleyUtil;
import com.telvario.vehicle.widget.EasyEditText;

import java.util.HashMap;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = RegisterActivity.class.getSimpleName();

    private EasyEditText mUserName;
    private EasyEditText mPassword;
    private EasyEditText mConfirmPassword;

    /**
     * The view tag is the mode flag for each password field: non-null means plain text with the
     * password_bukejian icon, and null means masked text with password_cansee.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                EditText tempEditText = (EditText) v;
                // Index 2 of getCompoundDrawables is the right-hand drawable, which is the eye
                // icon set in setupView.
                Drawable drawable = tempEditText.getCompoundDrawables()[2];
                // A touch hits the icon when its raw X lies within the icon width plus 20 pixels
                // of the field's right edge; for example, a right edge of 700 and an icon width of
                // 48 give a threshold of 632.
                if (event.getRawX() >= (tempEditText.getRight() - drawable.getBounds().width() - 20)) {
                    if (tempEditText.getTag() != null) {
                        tempEditText.setTag(null);
                        tempEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.z_gps_login_lock, 0, R.drawable.password_cansee, 0);
                        tempEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        tempEditText.setTag("CanSee");
                        tempEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.z_gps_login_lock, 0, R.drawable.password_bukejian, 0);
                        tempEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                    v.performClick(); // 防止警告消除
                    // Returning true consumes the down event, so the field does not also handle
                    // the icon tap. Touches elsewhere return false, so normal editing still works.
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_sign_up;
    }

    private void setupView() {
        findViewById(R.id.signup_btn).setOnClickListener(this);
        mUserName = (EasyEditText) findViewById(R.id.signup_username);

        mPassword = (EasyEditText) findViewById(R.id.signup_password);
        mConfirmPassword = (EasyEditText) findViewById(R.id.signup_confirm_password);
        mPassword.setOnTouchListener(mOnTouchListener);
        mConfirmPassword.setOnTouchListener(mOnTouchListener);

        // Both fields start in plain-text mode, so the tag must match that state. Otherwise the
        // first icon tap would set the tag without any visible change.
        mPassword.setTag("CanSee");
        mPassword.setCompoundDrawablesWithIntrinsicBounds(R.drawable.z_gps_login_lock, 0, R.drawable.password_bukejian, 0);
        mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        mConfirmPassword.setTag("CanSee");
        mConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(R.drawable.z_gps_login_lock, 0, R.drawable.password_bukejian, 0);
        mConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        // Only the sign-up button registers this listener, so every click here is a sign-up
        // attempt.
        if (this.validation()) {
            HashMap<String, String> params = new HashMap<>(1);
            // Only the user name and password are sent; the confirmation field is used only by the
            // local match check.
            params.put("UserName", mUserName.getText().toString());
            params.put("Password", mPassword.getText().toString());
            Log.d(TAG, "UserName: " + params.get("UserName"));

            VolleyUtil.stringRequest("https://api.vehicle.example/WebApi/Account/CreateNetAccount", params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A Code above zero counts as success; zero or a negative value shows
                            // the failure dialog.
                            int result = JSONUtil.string2JSONObject(response).optInt("Code");
                            if (result > 0) {
                                ViewUtils.showSuccessDialog(RegisterActivity.this,
                                        getString(R.string.hint_register_success),
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                                // The screen is finished only after the user
                                                // acknowledges the success dialog.
                                                RegisterActivity.this.finish();
                                            }
                                        });
                            } else {
                                ViewUtils.showErrorDialog(RegisterActivity.this,
                                        getString(R.string.hint_register_failure));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Every Volley error, not only a timeout, shows the timeout hint.
                            ViewUtils.showErrorDialog(RegisterActivity.this,
                                    getString(R.string.hint_request_timeout));
                        }
                    });
        }
    }

    // 验证工作。
    private boolean validation() {
        boolean valid = false;
        // Connectivity is checked first, so no field errors are set while offline.
        if (!Utils.isOnline(this)) {
            Toast.makeText(this, getString(R.string.validation_network_error),
                    Toast.LENGTH_LONG).show();
        } else {
            // The && chain short-circuits, so only the first failing check sets its error and
            // takes focus; for example, an empty password stops before the length check runs.
            valid = !this.empty() && this.validationLength() && this.samePassword();
        }
        return valid;
    }

    private boolean samePassword() {
        boolean valid = false;
        // Comparing lengths first is a quick mismatch test. Both branches show the same message,
        // so the outcome matches a plain text comparison.
        if (mPassword.length() != mConfirmPassword.length()) {
            mConfirmPassword
                    .setError(ViewUtils
                            .generateErrorSpanString(getString(R.string.validation_same_password)));
            mConfirmPassword.requestFocus();
        } else if (!mPassword.getText().toString()
                .equals(mConfirmPassword.getText().toString())) {
            mConfirmPassword
                    .setError(ViewUtils
                            .generateErrorSpanString(getString(R.string.validation_same_password)));
            mConfirmPassword.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 判断长度是否合法。
     */
    private boolean validationLength() {
        boolean valid = false;

        // A user name needs at least 11 characters and each password field at least 6; a
        // 10-character user name fails here before the passwords are checked.
        if (mUserName.length() < 11) {
            mUserName.setError(ViewUtils
                    .generateErrorSpanString(getString(R.string.validation_username_length)));
            mUserName.requestFocus();
        } else if (mPassword.length() < 6) {
            mPassword.setError(ViewUtils
                    .generateErrorSpanString(getString(R.string.validation_password_length)));
            mPassword.requestFocus();
        } else if (mConfirmPassword.length() < 6) {
            mConfirmPassword.setError(ViewUtils
                    .generateErrorSpanString(getString(R.string.validation_confirm_password_length)));
            mConfirmPassword.requestFocus();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * 判断用户输入是否有空的。
     */
    private boolean empty() {
        // Returns true when some field is empty, so callers negate it. Fields are checked in
        // screen order and only the first empty one is flagged.
        boolean isEmpty = true;

        if (mUserName.isEmpty()) {
            mUserName.setError(ViewUtils
                    .generateErrorSpanString(getString(R.string.validation_login_username_empty)));
            mUserName.requestFocus();
        } else if (mPassword.isEmpty()) {
            mPassword.setError(ViewUtils
                    .generateErrorSpanString(getString(R.string.validation_login_password_empty)));
            mPassword.requestFocus();
        } else if (mConfirmPassword.isEmpty()) {
            mConfirmPassword.setError(ViewUtils
                    .generateErrorSpanString(getString(R.string.validation_confirm_password_cant_empty)));
            mConfirmPassword.requestFocus();
        } else {
            isEmpty = false;
        }

        return isEmpty;
    }

}
