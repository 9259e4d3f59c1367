/*
 * Replays a recorded track on a map. setPlaybackSource copies the points and fixes mTotal. play
 * schedules a fixed-rate tick on a single-thread executor, and each tick posts mPlaybackTask to
 * the main handler. That task draws the next step, moves the marker, info window and camera,
 * reports progress, and advances mCurrentPosition until mTotal is reached, then resets to the
 * start and marks the state complete. pause cancels the ticks, and seekTo redraws the line to a
 * new position; all drawing is left to map-specific subclasses.
 */
package com.telvario.vehicle.handler.nmap.base;

import android.content.Context;

import com.telvario.vehicle.handler.map.intefaces.OnPauseListener;
import com.telvario.vehicle.handler.map.intefaces.OnPlayCompleteListener;
import com.telvario.vehicle.handler.map.intefaces.OnPlayListener;
import com.telvario.vehicle.handler.map.intefaces.OnProcessListener;
import com.telvario.vehicle.model.GPSPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 历史回放基类
 */
public abstract class PlaybackBase extends MapHandlerBase {

    private static final String TAG = "PlaybackBase";

    /**
     * 最大播放间隔，单位毫秒
     */
    private static final int MAX_SPEED = 1000;

    /**
     * 进度更新起始间隔
     */
    private static final int PROGRESS_INIT_INTERVAL = 100;

    /**
     * 状态：未播放
     */
    public static final int STATE_NONE = 12;

    /**
     * 状态：播放中
     */
    public static final int STATE_PLAYING = 11;

    /**
     * 状态：暂停
     */
    public static final int STATE_PAUSE = 13;

    /**
     * 状态：播放完毕
     */
    public static final int STATE_COMPLETE = 14;

    /**
     * 播放状态, 默认未播放
     */
    protected int mPlayState = STATE_NONE;

    /**
     * 播放间隔，单位毫秒
     */
    protected int mSpeed = 500;

    /**
     * 轨迹点列表[原始数据, 调用播放接口 setPlaybackSource()方法时填充]
     */
    protected List<GPSPoint> mPlaybackSource;

    /*-----------------------------------跟播放进度相关的变量-------------------------*/

    /**
     * 轨迹点总数量， 根据 mPlaybackSource.size() 获得
     */
    protected int mTotal;


    /**
     * 当前播放到哪个位置
     */
    protected int mCurrentPosition;

    /**
     * 记录前一个位置，为了拖动播放时，区别线路是否需要清除
     */
    protected int mPreviousPosition;


    /**
     * 线路覆盖物列表
     */
    protected final List<Object> mPolyLineList = new ArrayList<>();


    /**
     * 用于延迟播放轨迹
     */
    private ScheduledExecutorService mExecutorServices;

    /**
     * Handle of the current fixed-rate schedule, kept so stopDrawPolyLine can cancel it; each play
     * call replaces it with a new one.
     */
    private ScheduledFuture<?> mScheduledFuture;


    /**
     * 播放轨迹监听事件 接口
     */
    private OnPlayListener mOnPlayListener;

    /**
     * 播放进度更新监听接口
     */
    private OnProcessListener mOnProcessListener;

    /**
     * 暂停事件监听
     */
    private OnPauseListener mOnPauseListener;

    /**
     * 播放结束事件
     */
    private OnPlayCompleteListener mOnCompleteListener;


    /**
     * One executor per instance; once onDestroy shuts it down, it is never recreated.
     */
    protected PlaybackBase(Context context) {
        super(context);
        mExecutorServices = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onDestroy() {
        // Pending ticks and queued drawing steps are cancelled before shutdown; cancel(false) lets
        // a tick that is already running finish.
        stopDrawPolyLine();
        mExecutorServices.shutdown();
    }

    /**
     * Cancelling the future stops new ticks, and removeCallbacks drops a drawing step that a tick
     * already posted but the main thread has not run yet. Without the second step, one more step
     * could run after pause.
     */
    private void stopDrawPolyLine() {
        if (null != mScheduledFuture)
            mScheduledFuture.cancel(false);
        mHandler.removeCallbacks(mPlaybackTask);
    }


    /**
     * 规定： speed 值越大越快，最大为 9
     */
    public void setSpeed(int speed) {
        if (speed > 9) throw new IllegalArgumentException("invalid speed");
        // Maps speed to the tick interval in ms: 9 gives 1000 - 900 = 100, 5 gives 500, 0 gives
        // 1000. Negative values are not rejected, so -5 gives 1500. The new interval only applies
        // from the next play call, because the schedule reads mSpeed when it is created.
        this.mSpeed = MAX_SPEED - (speed * 100);
    }

    public int getPlayState() {
        return this.mPlayState;
    }


    /**
     * 必须调用，否则无法实现动态绘制功能
     */
    public void setPlaybackSource(List<GPSPoint> points) {
        if (points == null) throw new IllegalArgumentException("points == null");
        // mTotal is taken once from the size, so copying keeps later changes to the caller's list
        // from putting the contents and mTotal out of step. Until this is called mTotal is 0, so
        // the first tick would end playback at once.
        this.mPlaybackSource = new ArrayList<>(points); // 复制
        this.mTotal = this.mPlaybackSource.size();
    }

    public void play() {
        // Only the very first start draws points 0 to 2 and moves mCurrentPosition from 0 to 2, so
        // ticks continue from index 2. Resuming from STATE_PAUSE skips this and continues from
        // where pause left off.
        if (this.mPlayState == STATE_NONE) {

            // 初始化数据
            initLocationMarker(); // 位置标记
            initPointInfoView();  // 标点信息窗

            // 先画前两个点
            drawPolyLine(0, 2);
            this.mCurrentPosition = this.mCurrentPosition + 2;
            moveCameraToCurrentPosition();

            updateLocationMarker(); // 更新标记显示的位置标签
            showInfoWindow();   // 显示信息窗

        } else if (this.mPlayState == STATE_COMPLETE) {
            // The completion step has already reset the positions to 0, so the old full line is
            // removed before the ticks redraw from the start.
            clearPolyLine(); // 清除路线
        }

        // Any earlier schedule is cancelled first, so two fixed-rate schedules never run together;
        // without this, calling play twice would double the drawing rate.
        stopDrawPolyLine();
        // Scheduling on a shut-down executor would throw RejectedExecutionException, so after
        // onDestroy only the setup steps run and playback does not advance.
        if (!mExecutorServices.isShutdown())
            mScheduledFuture = this.mExecutorServices.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread: the first tick comes after 100 ms, then one
                    // every mSpeed ms. Each tick posts one drawing step, which advances the
                    // position by one on the main thread.
                    mHandler.post(mPlaybackTask);

                }
            }, PROGRESS_INIT_INTERVAL, this.mSpeed, TimeUnit.MILLISECONDS);

        if (mOnPlayListener != null)
            mOnPlayListener.onPlay();

        // Set after onPlay, so the listener still sees the previous state through getPlayState.
        this.mPlayState = STATE_PLAYING;
    }


    private final Runnable mPlaybackTask = new Runnable() {
        @Override
        public void run() {

            // Completion is reported with mCurrentPosition equal to mTotal (for example 100 of
            // 100) before it is reset to 0, so a later play starts from the beginning. The state
            // becomes COMPLETE only after onComplete runs.
            if (mCurrentPosition >= mTotal) {
                stopDrawPolyLine();
                notifyProgress();

                if (mOnCompleteListener != null)
                    mOnCompleteListener.onComplete();

                mCurrentPosition = 0;
                mPreviousPosition = 0;
                mPlayState = STATE_COMPLETE;
                return;
            }

            // These steps run while mCurrentPosition still points at the step being drawn; it is
            // incremented only after notifyProgress, so progress reports the index just drawn.
            drawPolyLine();
            updateLocationMarker();
            showInfoWindow();

            moveCameraToCurrentPosition(); // 移动地图视图

            notifyProgress();
            mCurrentPosition++;
        }
    };


    public void pause() {
        // The positions are kept, so a later play resumes from mCurrentPosition and skips the
        // first-start setup.
        stopDrawPolyLine();

        if (this.mOnPauseListener != null) {
            this.mOnPauseListener.onPlayBackPause();
        }
        this.mPlayState = STATE_PAUSE;
    }

    /**
     * 拖动 Seekbar，实时更新地图轨迹
     *
     * @param progress 目标进度
     */
    public void seekTo(int progress) {

        // Neither stops nor starts the ticks, so during playback the next tick continues from the
        // new position. progress is not range-checked: a value at or above mTotal makes the next
        // tick finish playback.
        mPreviousPosition = mCurrentPosition;
        mCurrentPosition = progress;

        // A forward seek draws only the gap, for example from 10 to 25 via drawPolyLine(10, 25),
        // and keeps the lines already drawn. A backward or equal seek, for example from 20 to 8,
        // clears everything and redraws 0 to 8.
        if (mCurrentPosition > mPreviousPosition) {

            // After completion the positions are 0, so every seek lands here; the finished line is
            // cleared first. Switching to PAUSE makes the next play resume instead of clearing the
            // line again.
            if (mPlayState == STATE_COMPLETE) {
                clearPolyLine();
                mPlayState = STATE_PAUSE;
            }

            drawPolyLine(mPreviousPosition, mCurrentPosition);
        } else {
            clearPolyLine();
            if (mCurrentPosition > 0)
                drawPolyLine(0, mCurrentPosition);
            else
                drawPolyLine(0, 2); // 当progress =0时，点不能取1,必须2个点以上,否则无法绘制
        }
    }

    /**
     * Protected so subclasses can report progress too; it reports the current position against
     * mTotal.
     */
    protected void notifyProgress() {
        if (mOnProcessListener != null)
            mOnProcessListener.onProcess(mCurrentPosition, mTotal);
    }

    /**
     * Every listener is optional and null-checked before use; passing null removes it.
     */
    public void setOnPlayListener(OnPlayListener listener) {
        mOnPlayListener = listener;
    }

    public void setOnProcessListener(OnProcessListener listener) {
        mOnProcessListener = listener;
    }

    public void setOnPauseListener(OnPauseListener listener) {
        mOnPauseListener = listener;
    }

    public void setOnCompleteListener(OnPlayCompleteListener listener) {
        mOnCompleteListener = listener;
    }
    // -----------------------------abstract method --------------------


    /**
     * 初始化信息窗
     */
    protected abstract void initPointInfoView();

    /**
     * 更新信息窗信息
     */
    protected abstract void showInfoWindow();

    /**
     * 画路线
     */
    protected abstract void drawPolyLine(int start, int end);

    /**
     * 画路线
     */
    protected abstract void drawPolyLine();

    /**
     * 开始播放轨迹之前，所必须进行的初始化操作
     */
    protected abstract void initLocationMarker();

    /**
     * 更新标记位置
     */
    protected abstract void updateLocationMarker();

    /**
     * 清除路线
     */
    protected abstract void clearPolyLine();

    /**
     * 移动视图
     */
    protected abstract void moveCameraToCurrentPosition();
}
