/*
 * A foreground service that owns notification ID 1. show starts it with a "text" extra.
 * onStartCommand builds the notification, goes foreground (as a connected-device service on API
 * 29+) and schedules a check every 30 s that stops the service once the stored state is no longer
 * connected. If going foreground is refused, it posts the notification directly and stops. The
 * static running flag tells end and onDestroy whether the foreground notification is held.
 */
package app.lannolin.phonelet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground service that carries the status notification. A 30 s check stops it once the
 * link dropped.
 */
public class LinkService extends Service {
    /**
     * Set only after startForeground succeeds and cleared on failure and in onDestroy. It is
     * volatile because static callers read it without locking.
     */
    static volatile boolean running;

    private final Handler h = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override public void run() {
            // Reschedules itself every 30 s for as long as the stored state says connected.
            if (!Store.state(LinkService.this).optBoolean("connected")) stopSelf();
            else h.postDelayed(this, 30_000);
        }
    };

    /** Start the foreground service; returns false if the start request was rejected. */
    static boolean show(Context ctx, String text) {
        try {
            // This call can throw when the system refuses to start a foreground service, for
            // example from the background on newer API levels; callers then get false.
            ctx.startForegroundService(new Intent(ctx, LinkService.class)
                    .putExtra("text", text));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** No-op when the service is not running. */
    static void end(Context ctx) {
        if (running) ctx.stopService(new Intent(ctx, LinkService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = Notifier.build(this, intent == null
                ? null : intent.getStringExtra("text"));
        if (n == null) { stopSelf(); return START_NOT_STICKY; }
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(1, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            else startForeground(1, n);
            running = true;
        } catch (Exception e) {
            // foreground start refused — post the notification directly instead
            running = false;
            // running is cleared before stopSelf, so onDestroy skips stopForeground and the
            // notification posted below stays up.
            stopSelf();
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) try { nm.notify(1, n); } catch (SecurityException ignored) {}
            return START_NOT_STICKY;
        }
        // Removing first keeps a single pending check when start commands repeat.
        h.removeCallbacks(check);
        h.postDelayed(check, 30_000);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        h.removeCallbacks(check);
        if (running) {
            running = false;
            // Removes the foreground notification before Notifier.update runs.
            stopForeground(STOP_FOREGROUND_REMOVE);
            Notifier.update(this);
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
