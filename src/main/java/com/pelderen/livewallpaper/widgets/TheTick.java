package com.pelderen.livewallpaper.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

/**
 * Sends the local time to its callback at once, then every minute and whenever the time or the
 * time zone changes, until {@link #teardown(Context)}.
 */
public class TheTick {

    private final TheTickCallback mCallback;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tick();
        }
    };

    public TheTick(Context ctx, TheTickCallback callback) {
        mCallback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        ctx.registerReceiver(mReceiver, filter);
        tick();
    }

    private void tick() {
        Calendar now = Calendar.getInstance();
        mCallback.onTick(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    /**
     * Stops the ticks.
     * @param ctx the context the ticker was created with
     */
    public void teardown(Context ctx) {
        ctx.unregisterReceiver(mReceiver);
    }
}
