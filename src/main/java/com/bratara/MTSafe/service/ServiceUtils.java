/*
 * Schedules and cancels repeated starts of a service through AlarmManager. Start and stop must
 * pass the same class and action, because cancel finds the alarm by an equal PendingIntent
 * (request code 0, no extras).
 */
package com.bratara.MTSafe.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The polling services run one poll per start, so the repeating alarm here is what makes them
 * poll.
 */
public class ServiceUtils {

    /**
     * Starts cls with the action now and then every seconds seconds.
     */
    public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first start fires at once. ELAPSED_REALTIME does not wake a sleeping device, and
        // repeating alarms are inexact on newer Android. The 1000L keeps the multiplication in
        // long, avoiding int overflow for large intervals.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                seconds * 1000L, getPendingIntent(context, cls, action));
    }

    /**
     * Cancels the alarm start set up with the same class and action, and stops the service.
     */
    public static void stopPollingService(Context context, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(getPendingIntent(context, cls, action));
        context.stopService(new Intent(context, cls).setAction(action));
    }

    private static PendingIntent getPendingIntent(Context context, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent. FLAG_IMMUTABLE is required on
        // current Android.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
