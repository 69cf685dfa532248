/*
 * Decodes the "data" extra from Base64 into UTF-8 JSON and saves it as the linked Mac, stamped
 * with the current time in ms. Payloads that fail to decode or parse, or that lack "key" or "mac",
 * are dropped silently. After a save it refreshes the notification and overlay sign, asks the tile
 * to update and runs the onChange hook.
 */
package app.lannolin.phonelet;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.TileService;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Receives a Base64 JSON link payload and stores it as the linked Mac.
 */
public class MacReceiver extends BroadcastReceiver {
    /** Run after a new link was saved. */
    static Runnable onChange;

    @Override public void onReceive(Context ctx, Intent intent) {
        String data = intent.getStringExtra("data");
        if (data == null) return;
        JSONObject mac;
        try {
            mac = new JSONObject(new String(Base64.decode(data, Base64.DEFAULT),
                                            StandardCharsets.UTF_8));
            // An empty or missing field ends processing before anything is stored.
            if (mac.optString("key").isEmpty() || mac.optString("mac").isEmpty()) return;
            mac.put("time", System.currentTimeMillis());
            Store.saveMac(ctx, mac);
        } catch (Exception e) {
            return;
        }
        Notifier.update(ctx);
        MacSign.update(ctx);
        try {
            // Any failure of this request is ignored, so it cannot block the onChange hook.
            TileService.requestListeningState(ctx,
                new ComponentName(ctx, PhoneletTile.class));
        } catch (Exception ignored) {}
        // Runs on the thread that delivered the broadcast; with no hook registered nothing runs.
        if (onChange != null) onChange.run();
    }
}
