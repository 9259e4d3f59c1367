/*
 * Lets the user choose which map provider the app uses. On creation it reads the stored map id and
 * checks the matching radio button; any value other than the Baidu id selects the Gaode button. It
 * then writes each new choice back under the same key, which the monitoring and playback screens
 * read when they build their map views.
 */
package com.telvario.vehicle.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.telvario.vehicle.R;
import com.telvario.vehicle.base.BaseActivity;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.SPUtils;

public class MapChoiceActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
  private static final String TAG = "MapChoiceActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.activity_title_map_choice);

    RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_map);
    int mapInfo = SPUtils.getInstance().optInt(Constants.SP_KEY_MAP_ID);
    if (mapInfo == Constants.ID_BAIDU) {
      radioGroup.check(R.id.com_telvario_baidu_map);
    } else {
      radioGroup.check(R.id.com_telvario_gaode_map);
    }
    // The listener is attached after the initial check, so restoring the saved choice does not
    // write it back again.
    radioGroup.setOnCheckedChangeListener(this);
  }

  @Override
  protected int getContentViewId() {
    return R.layout.activity_map_choice;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // If checkedId matches neither button this stays 0, and 0 is what gets stored.
    int restartRequiredMap = 0;

    switch (checkedId) {
      case R.id.com_telvario_baidu_map:
        restartRequiredMap = Constants.ID_BAIDU;
        break;
      case R.id.com_telvario_gaode_map:
        restartRequiredMap = Constants.ID_GAODE;
        break;
    }

    SPUtils.getInstance().putInt(Constants.SP_KEY_MAP_ID, restartRequiredMap);
  }
}
