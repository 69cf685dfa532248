/*
 * Handles broadcast intents that carry a "cmd" extra. A "repost" command rebuilds the notification
 * 1.5 s later if the stored state says connected. Any other command goes to Client.sendAsync
 * together with the "on" extra. Before the send, the notification is marked busy, or for
 * "screenshot" the overlay sign is hidden for 3 s. goAsync keeps each broadcast alive until the
 * delayed task or the send callback calls finish.
 */
package app.lannolin.phonelet;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Action intents: sends a command to the Mac, or re-posts the notification. Shots hide the
 * Mac sign first and report the result in a toast.
 */
public class ActionReceiver extends BroadcastReceiver {

    /**
     * Runs on the main looper after 1500 ms. Exceptions are swallowed, and finish sits in finally
     * so the pending broadcast is released even when building or posting fails.
     */
    private static void repost(Context ctx, PendingResult pr) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (Store.state(ctx).optBoolean("connected")) {
                    Notification n = Notifier.build(ctx, null);
                    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                    // ID 1 is also the foreground ID used by LinkService, so this replaces that
                    // notification rather than adding a second one.
                    if (n != null && nm != null) nm.notify(1, n);
                }
            } catch (Exception ignored) {
            } finally {
                pr.finish();
            }
        }, 1500);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        String cmd = intent.getStringExtra("cmd");
        if (cmd == null) return;
        if (cmd.equals("repost")) {
            // re-post the connected notification after a short delay
            repost(ctx.getApplicationContext(), goAsync());
            return;
        }
        boolean on = intent.getBooleanExtra("on", false);
        // The result is finished inside the send callback, which runs on the worker thread started
        // by Client.sendAsync.
        PendingResult pr = goAsync();
        Context app = ctx.getApplicationContext();
        boolean isShot = cmd.equals("screenshot");
        // hideFor re-checks the sign 3050 ms later, so it stays hidden while the capture happens.
        if (isShot) MacSign.hideFor(app, 3000);
        else        Notifier.busy(app);

        Client.sendAsync(app, cmd, on, (ex, reply) -> {
            if (ex != null) Notifier.problem(app);
            else            Notifier.update(app);
            if (isShot) {
                // reply is null whenever ex is set, so the ex == null test must come first. Only a
                // reply whose "result" is exactly "saved" counts as success.
                boolean saved = ex == null && "saved".equals(reply.optString("result"));
                // The callback runs off the main thread, so the toast is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(app, saved ? R.string.shot_saved : R.string.shot_failed,
                                   Toast.LENGTH_SHORT).show());
            }
            pr.finish();
        });
    }
}
