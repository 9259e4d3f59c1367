/*
 * Shows an about screen with a fixed version label and a tap target that asks VersionHelper
 * whether a newer release exists. A tap starts at most one check at a time. A reply with a new
 * version opens CheckVersionFragment with that reply's JSON. A no-update reply reveals a notice
 * and makes every later tap only log, for as long as this activity lives.
 */
package com.telvario.vehicle.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telvario.vehicle.R;
import com.telvario.vehicle.base.BaseActivity;
import com.telvario.vehicle.fragment.CheckVersionFragment;
import com.telvario.vehicle.util.VersionHelper;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AboutActivity";

    /**
     * True while a check is in flight, so taps that come before the callback returns are ignored.
     */
    private boolean mCheckVersion;
    /**
     * Set only by a no-update reply and never cleared, which blocks all further checks.
     */
    private boolean mNoUpdate;
    private TextView mTextNoUpdate;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("关于软件");
        setupView();

    }

    /**
     * 初始化控件
     */
    private void setupView() {
        mTextNoUpdate = (TextView) findViewById(R.id.text_already_new_version);

        findViewById(R.id.text_check_new_version).setOnClickListener(this);
        TextView versionName = (TextView) findViewById(R.id.text_version_name);
        versionName.setText(String.format("V %s", "2.0.0.3"));
    }

    @Override
    public void onClick(View v) {
        if (!mCheckVersion && !mNoUpdate) {
            mCheckVersion = true;
            VersionHelper.check(this, new VersionHelper.OnCheckVersionListener() {
                @Override
                public void onNewVersion(JSONObject newVersionObj) {
                    // Cleared before the dialog is shown, so a later tap can check again.
                    mCheckVersion = false;
                    CheckVersionFragment fragment = CheckVersionFragment.newInstance(newVersionObj.toString());
                    fragment.show(getSupportFragmentManager(), "CheckVersion");
                }

                @Override
                public void onNoUpdate() {
                    mCheckVersion = false;
                    mNoUpdate = true;
                    mTextNoUpdate.setVisibility(View.VISIBLE);
                }
            });
        } else {
            Log.d(TAG, "already checked new version.");
        }
    }
}
