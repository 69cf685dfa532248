package app.lannolin.phonelet;

import static app.lannolin.phonelet.PhoneHost.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import mac.StandInMac;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Commands from the notification's buttons, against the stand-in Mac on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    @Rule public TemporaryFolder shots = new TemporaryFolder();
    StandInMac mac;

    @Before public void setUp() throws Exception {
        fresh();
        ShadowSettings.setCanDrawOverlays(true);
        mac = new StandInMac(0, shots.getRoot());
        link(mac.payload());
        runService();
    }

    @After public void tearDown() throws Exception { mac.close(); }

    static String text() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void recordAudioTurnsOnAndOff() throws Exception {
        press("Record audio");
        assertTrue(mac.recAudio);
        assertTrue(Store.state(app()).optBoolean("recAudio"));
        assertEquals("REC", sign());
        press("Stop audio");
        assertFalse(mac.recAudio);
        assertEquals("Mac", sign());
    }

    @Test public void screenshotIsSavedOrFails() throws Exception {
        press("Screenshot");
        assertEquals(1, shots.getRoot().list().length);
        assertEquals(app().getString(R.string.shot_saved), ShadowToast.getTextOfLatestToast());
        mac.close();
        press("Screenshot");
        assertEquals(app().getString(R.string.shot_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.unreachable), text());
    }

    @Test public void refusalsSaveNothing() throws Exception {
        String linked = Store.mac(app()).toString();
        for (String[] wrong : new String[][] { { "key", "b3RoZXI=" }, { "mac", "other" } }) {
            Store.saveMac(app(), new JSONObject(linked).put(wrong[0], wrong[1]));
            press("Record audio");
            assertFalse(mac.recAudio);
            assertFalse(Store.state(app()).optBoolean("recAudio"));
            assertEquals(app().getString(R.string.unreachable), text());
        }
        app().getSharedPreferences("phonelet", 0).edit().clear().commit();
        assertEquals("not linked", assertThrows(Exception.class,
                     () -> Client.send(app(), "recAudio", true)).getMessage());
    }

    @Test public void findsTheMacByMdnsIdOrNameElseNotFound() throws Exception {
        JSONObject m = Store.mac(app());
        m.remove("addrs");
        Store.saveMac(app(), m);
        ShadowNsdManager nsd = Shadow.extract(app().getSystemService(NsdManager.class));
        for (int answer = 0; answer < 3; answer++) {
            Future<JSONObject> reply = Executors.newSingleThreadExecutor()
                .submit(() -> Client.send(app(), "recAudio", true));
            List<NsdManager.DiscoveryListener> found;
            while ((found = nsd.getDiscoveryListeners(Client.TYPE)) == null) Thread.sleep(10);
            if (answer == 2) {          // nothing answers
                ExecutionException e = assertThrows(ExecutionException.class, reply::get);
                assertEquals("Mac not found", e.getCause().getMessage());
                continue;
            }
            NsdServiceInfo seen = new NsdServiceInfo();
            seen.setServiceName(answer == 0 ? "another name" : "Stand-in Mac");
            seen.setServiceType(Client.TYPE);
            found.get(0).onServiceFound(seen);
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName(seen.getServiceName());
            resolved.setHost(InetAddress.getLoopbackAddress());
            resolved.setPort(m.getInt("port"));
            if (answer == 0) resolved.setAttribute("id", mac.id);
            nsd.getResolveListeners(seen).get(0).onServiceResolved(resolved);
            assertTrue(reply.get().optBoolean("ok"));
        }
    }
}
