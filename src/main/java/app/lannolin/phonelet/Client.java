/*
 * Sends one command per TCP connection to the linked Mac. open tries the cached addresses, then
 * mDNS discovery. send reads a hello line holding the Mac id and a nonce. It then writes one JSON
 * line with phone, cmd, on and an HMAC-SHA256 over "nonce|cmd|0 or 1", keyed with the stored
 * Base64 key, and reads one reply line. On an "ok" reply it saves the returned state and refreshes
 * the notification and the overlay sign. sendAsync runs send on a fresh thread and reports through
 * Done.
 */
package app.lannolin.phonelet;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request/response over plain TCP. Tries the cached addresses first, then finds the Mac via
 * mDNS by the "id" in its TXT record (or by service name if it has none). Every request is
 * HMAC-authenticated.
 */
final class Client {
    /**
     * DNS-SD service type browsed by discover.
     */
    static final String TYPE = "_phonelet._tcp";

    /**
     * Exactly one argument is non-null: send either returns a reply or throws.
     */
    interface Done { void done(Exception err, JSONObject reply); }

    /** Blocking send. Throws on failure. */
    static JSONObject send(Context ctx, String cmd, boolean on) throws Exception {
        JSONObject mac = Store.mac(ctx);
        if (mac == null) throw new Exception("not linked");
        Socket s = open(ctx, mac);
        try {
            // The 15 s read timeout covers both readLine calls, so a silent Mac ends in a timeout
            // exception instead of a hang.
            s.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(
                new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();

            // read the nonce first — also tells which Mac answered
            JSONObject hello = new JSONObject(in.readLine());
            // A host at a cached address that is not the linked Mac is rejected before any
            // authenticated request is written.
            if (!mac.optString("mac").equals(hello.optString("mac")))
                throw new Exception("another Mac answered");

            JSONObject req = new JSONObject();
            req.put("phone", mac.optString("phone"));
            req.put("cmd", cmd);
            req.put("on", on);
            // For example, nonce "abc", cmd "screenshot" and on false sign the message
            // "abc|screenshot|0". The server must build the same string for the check to pass.
            req.put("auth", hmac(mac.getString("key"),
                    hello.getString("nonce") + "|" + cmd + "|" + (on ? 1 : 0)));
            out.write((req.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();

            String line = in.readLine();
            if (line == null) throw new Exception("no answer");
            JSONObject reply = new JSONObject(line);
            // A missing "ok" counts as false, and the error text defaults to "refused".
            if (!reply.optBoolean("ok")) throw new Exception(reply.optString("error", "refused"));
            Store.saveState(ctx, reply.optJSONObject("state"));
            Notifier.update(ctx);
            MacSign.update(ctx);
            return reply;
        } finally {
            // The socket is closed on every path, and errors from close are ignored.
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    static void sendAsync(Context ctx, String cmd, boolean on, Done done) {
        Context app = ctx.getApplicationContext();
        // Each call starts a new thread, and done runs on that thread, not on the main thread.
        // With a null done the outcome is dropped.
        new Thread(() -> {
            JSONObject reply = null; Exception err = null;
            try { reply = send(app, cmd, on); } catch (Exception e) { err = e; }
            if (done != null) done.done(err, reply);
        }, "phonelet-cmd").start();
    }

    // ── connection setup: cached addresses → mDNS ──────────────────────

    private static Socket open(Context ctx, JSONObject mac) throws Exception {
        // Defaults to 7373 when absent. This port applies only to cached addresses, because
        // discovery uses the advertised port.
        int port = mac.optInt("port", 7373);

        JSONArray addrs = mac.optJSONArray("addrs");
        // Addresses are tried in order with a 1.5 s connect timeout each. A failed socket is
        // closed, and three dead addresses cost up to 4.5 s before discovery starts.
        if (addrs != null) for (int j = 0; j < addrs.length(); j++) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(addrs.getString(j), port), 1500);
                return s;
            } catch (Exception ignored) { try { s.close(); } catch (Exception e) {} }
        }

        // The worst case here is a 6 s discovery wait plus a 3 s connect.
        NsdServiceInfo info = discover(ctx, mac.optString("mac"), mac.optString("name"));
        if (info == null) throw new Exception("Mac not found");
        Socket s = new Socket();
        s.connect(new InetSocketAddress(info.getHost(), info.getPort()), 3000);
        return s;
    }

    /** Find the Mac by the "id" TXT attribute, or by service name when the service has no
     *  attributes. Waits up to 6 s for a match. */
    private static NsdServiceInfo discover(Context ctx, String wantId, String wantName) {
        NsdManager nm = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        AtomicReference<NsdServiceInfo> found = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);

        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onServiceFound(NsdServiceInfo info) {
                // Once a match is stored, further found services are not resolved.
                if (found.get() != null) return;
                nm.resolveService(info, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo i, int e) {}
                    @Override public void onServiceResolved(NsdServiceInfo i) {
                        byte[] id = i.getAttributes() == null ? null
                            : i.getAttributes().get("id");
                        // A service with an "id" TXT attribute is matched on that id against the
                        // stored "mac". Otherwise, including when attributes exist but lack "id",
                        // it is matched by service name against the stored "name".
                        boolean match = id != null
                            ? wantId.equals(new String(id, StandardCharsets.UTF_8))
                            : wantName.equals(i.getServiceName());
                        // compareAndSet keeps only the first match and counts the latch down only
                        // once.
                        if (match && found.compareAndSet(null, i)) latch.countDown();
                    }
                });
            }
            @Override public void onDiscoveryStarted(String t) {}
            @Override public void onDiscoveryStopped(String t) {}
            @Override public void onServiceLost(NsdServiceInfo i) {}
            // A failed start releases the latch at once, so the caller gets null without waiting 6
            // s.
            @Override public void onStartDiscoveryFailed(String t, int e) { latch.countDown(); }
            @Override public void onStopDiscoveryFailed(String t, int e) {}
        };
        try {
            nm.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener);
            // The await result is ignored; on timeout found is still null and open throws "Mac not
            // found".
            latch.await(6, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        } finally {
            // Discovery is stopped on every path, including timeout and error.
            try { nm.stopServiceDiscovery(listener); } catch (Exception ignored) {}
        }
        return found.get();
    }

    private static String hmac(String keyB64, String msg) throws Exception {
        // The key is Base64-decoded, and the 32-byte digest becomes 64 lowercase hex characters.
        byte[] key = Base64.decode(keyB64, Base64.DEFAULT);
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] out = m.doFinal(msg.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // %02x on a negative byte adds 256, so byte -1 prints as "ff" rather than a sign-extended
        // value.
        for (byte b : out) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
