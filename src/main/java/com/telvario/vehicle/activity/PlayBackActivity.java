/*
 * Replays a recorded vehicle track on a map. onCreate builds a Baidu or AMap PlaybackBase from the
 * stored map id, registers this activity as its play, pause, progress and completion listener, and
 * hands it the static sPoints. The play button toggles between play and pause based on the
 * handler's state, and the handler's callbacks drive the progress bar and the button's activated
 * look. When either seek bar is released, playback seeks to that position or changes speed, then
 * resumes.
 */
package com.telvario.vehicle.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.telvario.vehicle.R;
import com.telvario.vehicle.base.BaseActivity;
import com.telvario.vehicle.handler.map.intefaces.OnPauseListener;
import com.telvario.vehicle.handler.map.intefaces.OnPlayCompleteListener;
import com.telvario.vehicle.handler.map.intefaces.OnPlayListener;
import com.telvario.vehicle.handler.map.intefaces.OnProcessListener;
import com.telvario.vehicle.handler.nmap.PlaybackBaiDu;
import com.telvario.vehicle.handler.nmap.PlaybackGaoDe;
import com.telvario.vehicle.handler.nmap.base.PlaybackBase;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.SPUtils;

import java.util.List;

public class PlayBackActivity extends BaseActivity implements
    View.OnClickListener,
    OnPlayListener,
    OnPauseListener,
    OnProcessListener,
    OnPlayCompleteListener,
    SeekBar.OnSeekBarChangeListener {
  /**
   * Static hand-off list read once in setupPlaybackHandler. It is cleared and nulled when this
   * activity pauses while finishing, so a later instance needs it set again.
   */
  public static List<GPSPoint> sPoints;

  private PlaybackBase mPlaybackBase;
  private SeekBar mPlaybackProgress;
  private ImageView mPlayPause;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.activity_title_history_playback);
    setupPlaybackHandler(savedInstanceState);

    mPlayPause = (ImageView) findViewById(R.id.playback_control_btn);
    mPlayPause.setOnClickListener(this);

    mPlaybackProgress = (SeekBar) findViewById(R.id.playback_process);
    mPlaybackProgress.setOnSeekBarChangeListener(this);

    SeekBar playbackSpeedBar = (SeekBar) findViewById(R.id.playback_speed);
    // Both seek bars share one listener; onStopTrackingTouch tells them apart by view id.
    playbackSpeedBar.setOnSeekBarChangeListener(this);
  }

  // 初始化轨迹回放handler
  private void setupPlaybackHandler(Bundle savedInstanceState) {
    View playbackContentView;

    if (SPUtils.getInstance().optInt(Constants.SP_KEY_MAP_ID) == Constants.ID_BAIDU) {
      SDKInitializer.initialize(getApplicationContext());

      playbackContentView = ((ViewStub) findViewById(R.id.stub_view_baidu_map)).inflate();
      mPlaybackBase = new PlaybackBaiDu(this, (MapView) playbackContentView);
    } else {
      playbackContentView = ((ViewStub) findViewById(R.id.stub_view_gaode_map)).inflate();
      mPlaybackBase = new PlaybackGaoDe(this, (com.amap.api.maps2d.MapView) playbackContentView);
    }
    mPlaybackBase.onCreate(savedInstanceState);
    mPlaybackBase.setOnCompleteListener(this);
    mPlaybackBase.setOnPauseListener(this);
    mPlaybackBase.setOnProcessListener(this);
    mPlaybackBase.setOnPlayListener(this);

    mPlaybackBase.setPlaybackSource(sPoints);
  }

  @Override
  protected int getContentViewId() {
    return R.layout.activity_history_playback;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mPlaybackBase.onSaveInstanceState(outState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mPlaybackBase.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mPlaybackBase.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Playback is paused before the map's own onPause, so it never keeps running while the screen
    // is out of the foreground.
    mPlaybackBase.pause();
    mPlaybackBase.onPause();
    // isFinishing separates leaving for good from being covered by another screen, so the track
    // survives the latter. Clearing also empties the list for anyone else holding the same
    // reference.
    if (sPoints != null && isFinishing()) {
      sPoints.clear();
      sPoints = null;
    }
  }

  @Override
  public void onClick(View v) {
    // Any state other than STATE_PLAYING starts playback.
    if (mPlaybackBase.getPlayState() == PlaybackBase.STATE_PLAYING) {
      mPlaybackBase.pause();
    } else {
      mPlaybackBase.play();
    }
  }

  /**
   * 通知当前进度和最大进度
   */
  @Override
  public void onProcess(int current, int max) {
    // The max is reset on every call so the bar's scale follows the handler. For example,
    // onProcess(25, 100) puts the thumb a quarter of the way along.
    mPlaybackProgress.setMax(max);
    mPlaybackProgress.setProgress(current);
  }

  /**
   * 通知播放完成
   */
  @Override
  public void onComplete() {
    // Returns the bar to the start and the button to its idle look, matching what onPlayBackPause
    // shows.
    mPlaybackProgress.setProgress(0);
    mPlayPause.setActivated(false);
    SweetAlertDialog completeToast = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
    completeToast.setTitleText(getString(R.string.hint_history_play_success_hint));
    completeToast.setConfirmText(getString(R.string.view_text_confirm));
    completeToast.show();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // The button is disabled while dragging so a click cannot restart playback mid-drag, and
    // running playback is paused until release.
    mPlayPause.setEnabled(false);
    if (mPlaybackBase.getPlayState() == PlaybackBase.STATE_PLAYING) {
      mPlaybackBase.pause();
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    mPlayPause.setEnabled(true);
    // Progress is passed straight to the handler: for the position bar, as a value on the scale
    // set by onProcess's max; for the speed bar, as the speed.
    int progress = seekBar.getProgress();
    switch (seekBar.getId()) {
      case R.id.playback_process:
        mPlaybackBase.seekTo(progress);
        break;

      case R.id.playback_speed:
        mPlaybackBase.setSpeed(progress);
        break;
    }
    // Playback resumes after either bar is released, even if it was paused before the drag.
    mPlaybackBase.play();
  }

  @Override
  public void onPlay() {
    // Activated marks the button as playing; onPlayBackPause and onComplete clear it.
    mPlayPause.setActivated(true);
  }

  /**
   * 暂停通知
   */
  @Override
  public void onPlayBackPause() {
    mPlayPause.setActivated(false);
  }
}
