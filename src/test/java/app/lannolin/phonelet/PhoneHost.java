package app.lannolin.phonelet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The start (see README): the app under Robolectric, with the host's part only. The tests
 *  share its host steps. */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    @Test public void run() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);             // the user grants the overlay
        link(System.getProperty("payload"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("screen: " + screen.status.getText() + " | sign " + screen.sign.isChecked()
            + " | notification " + screen.notif.isChecked()
            + " | overlay button " + (screen.overlay.getVisibility() == View.VISIBLE));
        runService();
        print();
        for (String b : System.getProperty("press", "").split(",")) {
            if (b.isEmpty()) continue;
            System.out.println("press: " + b);
            int toasts = ShadowToast.shownToastCount();
            press(b);
            if (ShadowToast.shownToastCount() > toasts)
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            print();
            later(4000);                                      // the user waits
        }
    }

    private static void print() {
        Notification n = notification();
        StringBuilder s = new StringBuilder("notification: ");
        if (n == null) s.append("none");
        else {
            s.append(n.extras.getString(Notification.EXTRA_TITLE)).append(" - ")
             .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action a : n.actions) s.append(" [").append(a.title).append(']');
        }
        String sign = sign();
        System.out.println(s + "\nsign: " + (sign == null ? "hidden" : sign));
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** A new test starts as a new process would: the app's statics as at start. */
    static void fresh() throws Exception {
        for (String f : new String[] { "view", "hiddenUntil" }) {
            Field v = MacSign.class.getDeclaredField(f);
            v.setAccessible(true);
            v.set(null, f.equals("view") ? null : 0L);
        }
        LinkService.running = false;
        MacReceiver.onChange = null;
    }

    /** Delivers a link payload to MacReceiver, as `am broadcast -n ... --es data` does. */
    static void link(String payload) {
        app().sendBroadcast(new Intent().setClassName(app(), MacReceiver.class.getName())
                            .putExtra("data", payload));
        idle();
    }

    /** Runs the foreground service with the starts that the app asked for; null if none. */
    static ServiceController<LinkService> runService() {
        ServiceController<LinkService> c = null;
        Intent i;
        for (int id = 1; (i = shadowOf(app()).getNextStartedService()) != null; id++)
            (c = c == null ? Robolectric.buildService(LinkService.class).create() : c)
                .withIntent(i).startCommand(0, id);
        idle();
        return c;
    }

    static Notification notification() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** The sign's view, or null while none shows. */
    static TextView signView() {
        idle();
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(WindowManager.class));
        for (View v : wm.getViews())
            if (v instanceof TextView) return (TextView) v;
        return null;
    }

    static String sign() {
        TextView v = signView();
        return v == null ? null : v.getText().toString();
    }

    /** Presses a notification button by its title and waits for the Mac's reply. */
    static void press(String title) throws Exception {
        for (Notification.Action a : notification().actions)
            if (a.title.toString().equals(title)) {
                a.actionIntent.send();
                idle();
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t.getName().equals("phonelet-cmd")) t.join(20000);
                idle();
                runService();
                return;
            }
        throw new IllegalArgumentException("no button " + title);
    }
}
