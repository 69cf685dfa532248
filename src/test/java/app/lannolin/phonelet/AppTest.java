package app.lannolin.phonelet;

import static app.lannolin.phonelet.PhoneHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String MAC = "{\"mac\":\"m1\",\"name\":\"Studio\",\"key\":\"a2V5\",\"phone\":\"p1\"";

    @Before public void setUp() throws Exception { fresh(); }

    static void link(String json) {
        PhoneHost.link(Base64.getEncoder().encodeToString(json.getBytes()));
    }

    static void linkConnected() { link(MAC + ",\"state\":{\"connected\":true}}"); }

    @Test public void linkIsStoredAndStartsTheServiceWhileConnected() {
        link("{\"mac\":\"m1\",\"name\":\"Studio\"}");
        PhoneHost.link("not Base64 JSON");
        assertNull(Store.mac(app()));
        link(MAC + "}");
        assertEquals("Studio", Store.macName(app()));
        assertNull(shadowOf(app()).getNextStartedService());
        linkConnected();
        assertEquals(LinkService.class.getName(),
                     shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test public void notificationCarriesTheMacUntilTheHeartbeatIsStale() {
        linkConnected();
        ServiceController<LinkService> s = runService();
        assertEquals(1, shadowOf(s.get()).getLastForegroundNotificationId());
        Notification n = notification();
        assertEquals("Studio", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, n.actions.length);
        assertEquals("Record audio", n.actions[1].title);
        later(Store.STALE_MS + 30_000);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        s.destroy();                                          // as the system does then
        assertNull(notification());
    }

    @Test public void heartbeatCountsForExactlyStaleMs() throws Exception {
        linkConnected();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Store.STALE_MS));
        assertTrue(Store.state(app()).optBoolean("connected"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(Store.state(app()).optBoolean("connected"));
        JSONObject m = Store.mac(app());
        m.remove("time");
        m.put("state", new JSONObject().put("connected", true));
        Store.saveMac(app(), m);
        assertFalse(Store.state(app()).optBoolean("connected"));
    }

    @Test public void swipedAwayNotificationComesBackWhileConnected() throws Exception {
        linkConnected();
        runService();
        PendingIntent delete = notification().deleteIntent;
        for (boolean connected : new boolean[] { true, false }) {
            if (!connected) ShadowSystemClock.advanceBy(Duration.ofMillis(Store.STALE_MS + 1));
            app().getSystemService(android.app.NotificationManager.class).cancel(1);
            delete.send();
            later(1400);
            assertNull(notification());
            later(100);
            assertEquals(connected, notification() != null);
        }
    }

    static void state(String json) throws Exception {
        Store.saveState(app(), new JSONObject(json));
        MacSign.update(app());
    }

    @Test public void signShowsMacOrRecAndHides() throws Exception {
        linkConnected();
        assertNull(sign());                                   // no overlay permission
        ShadowSettings.setCanDrawOverlays(true);
        state("{\"connected\":true}");
        assertEquals("Mac", sign());
        signView().performClick();
        assertEquals(MainActivity.class.getName(),
                     shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        state("{\"connected\":true,\"recAudio\":true}");
        assertEquals("REC", sign());
        state("{\"connected\":true,\"recScreen\":true}");
        assertNull(sign());
        state("{\"connected\":true}");
        MacSign.hideFor(app(), 3000);
        assertNull(sign());
        later(3100);
        assertEquals("Mac", sign());
    }

    @Test public void appScreenShowsTheLinkAndItsSwitchesWork() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(a.getString(R.string.no_mac), a.status.getText().toString());
        assertEquals(View.VISIBLE, a.overlay.getVisibility());
        ShadowSettings.setCanDrawOverlays(true);
        linkConnected();                                      // refreshes the open screen
        assertEquals("Studio: Connected", a.status.getText().toString());
        assertEquals(View.GONE, a.overlay.getVisibility());
        runService();
        assertEquals("Mac", sign());
        a.sign.performClick();
        assertFalse(Store.signOn(app()));
        assertNull(sign());
        a.notif.performClick();
        assertFalse(Store.notifOn(app()));
        assertNotNull(shadowOf(app()).getNextStoppedService());
        assertNull(notification());
    }

    @Test public void tileFollowsTheLinkAndOpensTheApp() throws Exception {
        PhoneletTile t = Robolectric.buildService(PhoneletTile.class).create().get();
        Tile tile = t.getQsTile();
        t.onStartListening();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getState());
        link(MAC + "}");
        t.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        linkConnected();
        t.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("Studio", tile.getLabel());
        // the system side: it opens the PendingIntent that the tile hands it
        AtomicReference<PendingIntent> opened = new AtomicReference<>();
        Field f = TileService.class.getDeclaredField("mService");
        f.setAccessible(true);
        f.set(t, Proxy.newProxyInstance(IQSService.class.getClassLoader(),
            new Class<?>[] { IQSService.class }, (p, m, args) -> {
                if (m.getName().equals("startActivity")) opened.set((PendingIntent) args[1]);
                return null;
            }));
        t.onClick();
        assertEquals(MainActivity.class.getName(),
                     shadowOf(opened.get()).getSavedIntent().getComponent().getClassName());
    }
}
