package app.lannolin.phonelet;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Small overlay marker at the top center, below the status bar: "Mac" while connected, or
 * "REC" while the Mac records audio. Tap opens the app. Shown as a TYPE_APPLICATION_OVERLAY
 * window; hidden while not linked or not connected, during screen recording, during
 * hideFor(), when the sign is switched off, or without the overlay permission.
 */
final class MacSign {
    private static TextView view;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Context appCtx;
    private static long hiddenUntil;   // uptime until which the sign stays hidden

    /** Hide the sign for the given time, then show it again if it should be visible. */
    static void hideFor(Context ctx, long ms) {
        hiddenUntil = SystemClock.uptimeMillis() + ms;
        update(ctx);
        main.postDelayed(() -> update(ctx), ms + 50);
    }

    static void update(Context ctx) {
        Context app = appCtx = ctx.getApplicationContext();
        main.post(() -> apply(app));
    }

    private static void apply(Context ctx) {
        JSONObject st = Store.state(ctx);
        boolean hidden = SystemClock.uptimeMillis() < hiddenUntil;        // shot's in flight — stay invisible
        boolean show = Store.mac(ctx) != null && st.optBoolean("connected") && !st.optBoolean("recScreen") && !hidden
                     && Store.signOn(ctx) && Settings.canDrawOverlays(ctx);
        WindowManager wm = ctx.getSystemService(WindowManager.class);
        // Drop any pending periodic re-check either way; it is re-posted below only
        // while the sign stays visible.
        main.removeCallbacks(recheck);
        if (!show) {
            if (view != null) { try { wm.removeView(view); } catch (Exception ignored) {} view = null; }
            return;
        }
        boolean rec = st.optBoolean("recAudio");
        float d = ctx.getResources().getDisplayMetrics().density;
        if (view == null) {
            view = new TextView(ctx);
            view.setTextSize(9f);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setTextColor(0xFFFFFFFF);
            view.setPadding(Math.round(5*d), Math.round(1*d), Math.round(5*d), Math.round(1*d));
            view.setOnClickListener(v -> ctx.startActivity(
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            int sbId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int sb = sbId > 0 ? ctx.getResources().getDimensionPixelSize(sbId) : Math.round(28*d);
            lp.y = sb + Math.round(2*d);
            try { wm.addView(view, lp); } catch (Exception e) { view = null; return; }
        }
        view.setText(rec ? "REC" : "Mac");
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(rec ? 0xE6E53935 : 0xE60B8F5A);      // REC: red, otherwise green
        bg.setCornerRadius(6f*d);
        view.setBackground(bg);
        main.postDelayed(recheck, 30_000);               // periodic re-check
    }

    // periodic re-check posted by apply()
    private static final Runnable recheck = () -> { if (appCtx != null) MacSign.update(appCtx); };
}
