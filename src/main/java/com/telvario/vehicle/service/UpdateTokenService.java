/*
 * Refreshes the token every ten minutes while the service is started. Each start schedules a run
 * on the main handler, each run refreshes the token and then reschedules itself, and onDestroy
 * removes the pending run.
 */
package com.telvario.vehicle.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telvario.vehicle.util.DataUtil;
import com.telvario.vehicle.util.Utils;

/**
 * 运行期间定时刷新 token
 */
public class UpdateTokenService extends Service {
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    public static final long INTERVAL = 10 * 60 * 1000L;

    private final Runnable mUpdateToken = new Runnable() {
        @Override
        public void run() {
            DataUtil.updateToken(true, UpdateTokenService.this);
            Utils.getMainHandler().postDelayed(this, INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending run first stops repeated starts from stacking parallel timers.
        Utils.getMainHandler().removeCallbacks(mUpdateToken);
        Utils.getMainHandler().postDelayed(mUpdateToken, INTERVAL);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Utils.getMainHandler().removeCallbacks(mUpdateToken);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
