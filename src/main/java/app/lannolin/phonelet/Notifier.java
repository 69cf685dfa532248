package app.lannolin.phonelet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * The status notification (id 1), carried by LinkService: the Mac's name, the state or a
 * given text, and buttons that send commands through ActionReceiver.
 */
final class Notifier {
    private static final String CHANNEL = "link";

    /** Null when no Mac is linked or notifications are off. */
    static Notification build(Context ctx, String text) {
        if (Store.mac(ctx) == null || !Store.notifOn(ctx)) return null;
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL, ctx.getString(R.string.channel),
                                    NotificationManager.IMPORTANCE_LOW));
        JSONObject st = Store.state(ctx);
        boolean audio = st.optBoolean("recAudio"), screen = st.optBoolean("recScreen");
        return new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(Store.macName(ctx))
            .setContentText(text != null ? text : ctx.getString(R.string.connected))
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
            .setDeleteIntent(action(ctx, 1, "repost", false))
            .addAction(android.R.drawable.ic_menu_camera, ctx.getString(R.string.screenshot),
                action(ctx, 2, "screenshot", true))
            .addAction(android.R.drawable.ic_btn_speak_now,
                ctx.getString(audio ? R.string.stop_audio : R.string.rec_audio),
                action(ctx, 3, "recAudio", !audio))
            .addAction(android.R.drawable.ic_menu_slideshow,
                ctx.getString(screen ? R.string.stop_screen : R.string.rec_screen),
                action(ctx, 4, "recScreen", !screen))
            .build();
    }

    private static PendingIntent action(Context ctx, int code, String cmd, boolean on) {
        return PendingIntent.getBroadcast(ctx, code, new Intent(ctx, ActionReceiver.class)
                .putExtra("cmd", cmd).putExtra("on", on),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Shows the notification while connected and switched on, else takes it away. */
    static void update(Context ctx) {
        if (Store.state(ctx).optBoolean("connected") && Store.notifOn(ctx)) show(ctx, null);
        else {
            LinkService.end(ctx);
            ctx.getSystemService(NotificationManager.class).cancel(1);
        }
    }

    static void busy(Context ctx) { show(ctx, ctx.getString(R.string.working)); }

    static void problem(Context ctx) { show(ctx, ctx.getString(R.string.unreachable)); }

    /** Through the foreground service; posted directly when its start is refused. */
    private static void show(Context ctx, String text) {
        if (LinkService.show(ctx, text)) return;
        Notification n = build(ctx, text);
        if (n != null) ctx.getSystemService(NotificationManager.class).notify(1, n);
    }
}
