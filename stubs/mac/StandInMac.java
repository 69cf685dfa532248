/*
 * A stand-in for the Mac program, a host that can't run here: on loopback, it answers the
 * commands as Client.java speaks them. main(port, folder): port 7373 by default, 0 = any.
 */
package mac;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInMac implements AutoCloseable {
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket server;
    private final File shots;
    public final String id = hex(8), phone = hex(8);
    private final byte[] key = new byte[32];
    public volatile boolean recAudio, recScreen;

    public StandInMac(int port, File shots) throws Exception {
        this.shots = shots;
        random.nextBytes(key);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "stand-in-mac").start();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 1 ? args[1] : "shots");
        dir.mkdirs();
        StandInMac m = new StandInMac(args.length > 0 ? Integer.parseInt(args[0]) : 7373, dir);
        System.out.println("Stand-in Mac on port " + m.server.getLocalPort()
                           + ", screenshots into " + dir.getAbsolutePath() + "\nlink payload:\n"
                           + m.payload());
    }

    /** The link payload, Base64 JSON, as the phone receives it by broadcast. */
    public String payload() throws Exception {
        JSONObject j = new JSONObject().put("mac", id).put("name", "Stand-in Mac")
            .put("key", Base64.getEncoder().encodeToString(key)).put("phone", phone)
            .put("port", server.getLocalPort())
            .put("addrs", new JSONArray().put(InetAddress.getLoopbackAddress().getHostAddress()))
            .put("state", state());
        return Base64.getEncoder().encodeToString(j.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override public void close() throws Exception { server.close(); }

    private JSONObject state() throws Exception {
        return new JSONObject().put("connected", true).put("recAudio", recAudio)
            .put("recScreen", recScreen);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(15000);
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                String nonce = hex(16);
                out.write((new JSONObject().put("mac", id).put("nonce", nonce) + "\n")
                          .getBytes(StandardCharsets.UTF_8));
                out.write((answer(new JSONObject(in.readLine()), nonce) + "\n")
                          .getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception ignored) {
            }
        }
    }

    private JSONObject answer(JSONObject req, String nonce) throws Exception {
        String cmd = req.optString("cmd");
        boolean on = req.optBoolean("on");
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] auth = m.doFinal((nonce + "|" + cmd + "|" + (on ? 1 : 0))
                               .getBytes(StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject().put("ok", true);
        if (!phone.equals(req.optString("phone")) || !MessageDigest.isEqual(
                toHex(auth).getBytes(), req.optString("auth").getBytes()))
            return reply.put("ok", false).put("error", "not authorised");
        if (cmd.equals("recAudio")) recAudio = on;
        else if (cmd.equals("recScreen")) recScreen = on;
        else if (cmd.equals("screenshot")) {
            // the stand-in has no screen: the file records when the shot was asked for
            File f = new File(shots, "shot-" + System.currentTimeMillis() + ".txt");
            Files.write(f.toPath(), ("screenshot asked at " + new java.util.Date() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            reply.put("result", "saved");
        } else return reply.put("ok", false).put("error", "unknown command " + cmd);
        return reply.put("state", state());
    }

    private String hex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
