package xyz.prinefen.webrtc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import xyz.prinefen.host.Device;

/** The server stand-in (stubs/server/server.py) on a loopback port, with bounded waits. */
final class StandIn implements AutoCloseable {
    final int port;
    private final Process p;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    StandIn(int port) throws Exception {
        p = new ProcessBuilder("/usr/bin/python3", "stubs/server/server.py", String.valueOf(port), "target/standin")
                .redirectErrorStream(true).start();
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        String l = await("listening", null);
        this.port = Integer.parseInt(l.substring(l.lastIndexOf(':') + 1));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The next printed line holding s, within 10 s, while the device runs; null when none. */
    String await(String s, Device device) throws InterruptedException {
        return await(s, device, 10000);
    }

    String await(String s, Device device, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            String l = lines.poll(20, TimeUnit.MILLISECONDS);
            if (device != null) device.services();
            if (l != null && l.contains(s)) return l;
        }
        return null;
    }

    /** Types a command on the server's console. */
    void type(String cmd) throws Exception {
        p.getOutputStream().write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().flush();
    }

    /** Runs the device until c holds, within 10 s. */
    static boolean until(Device device, BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            device.services();
            ShadowLooper.idleMainLooper();
        }
        return true;
    }

    @Override
    public void close() throws Exception {
        p.destroy();
        p.waitFor(5, TimeUnit.SECONDS);
    }
}
