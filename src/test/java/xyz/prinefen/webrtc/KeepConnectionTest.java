package xyz.prinefen.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import xyz.prinefen.host.Device;

/** Job 10: RegistrationService keeps a registered socket to the server stand-in; job 11 from the server. */
@RunWith(RobolectricTestRunner.class)
public class KeepConnectionTest {
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
    }

    @After
    public void tearDown() {
        MyApp.putBoolean("keep connection", false);
        device.services();
    }

    private void keep(int port) {
        MyApp.sp.edit().putString("server_preference", "127.0.0.1:" + port).putString("id_preference", "u1").commit();
        MyApp.putBoolean("keep connection", true);
        device.services();
    }

    private String note() {
        return device.notes().get(401);
    }

    private boolean connected() throws InterruptedException {
        return StandIn.until(device, () -> RegistrationService.status.equals("server_connected"));
    }

    @Test
    public void registersNotifiesAndTakesARemoteStart() throws Exception {
        try (StandIn s = new StandIn(0)) {
            keep(s.port);
            String reg = s.await("\"cmd\":\"register\"", device);
            assertTrue(reg, reg.contains("\"id\":\"u1\"") && reg.contains("\"pw\":\"***\"")
                    && reg.contains("\"version\":\"" + MyApp.version + "\"") && reg.contains("\"device\":\"android\""));
            assertNotNull(s.await("registered u1", device));
            assertTrue(connected());
            assertEquals("Server connected | 127.0.0.1:" + s.port, note());
            s.type("start u1");
            Intent[] remote = new Intent[1];
            assertTrue(StandIn.until(device, () -> {
                for (Intent i; (i = device.nextActivity()) != null; ) if (i.hasExtra("webui.start")) remote[0] = i;
                return remote[0] != null;
            }));
            assertEquals("remote", remote[0].getStringExtra("webui.start"));
            assertEquals(WebUiActivity.class.getName(), remote[0].getComponent().getClassName());
        }
    }

    @Test
    public void reconnectsOnlyWhileKeepConnectionIsOn() throws Exception {
        int port = StandIn.freePort();
        keep(port);
        // No server yet: disconnected, and a retry after the pause.
        assertTrue(StandIn.until(device, () -> RegistrationService.text.contains("refused")));
        assertTrue(note(), note().startsWith("Server disconnected"));
        try (StandIn s = new StandIn(port)) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertNotNull(s.await("registered u1", device));
            assertTrue(connected());
            MyApp.putBoolean("keep connection", false);
            assertNotNull(s.await("/publish closed", device));
            assertNull(RegistrationService.self);
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertNull(s.await("/publish open", device, 1500));
            assertNull(note());
        }
    }

    @Test
    public void logoutTurnsKeepConnectionOff() throws Exception {
        try (StandIn s = new StandIn(0)) {
            keep(s.port);
            assertNotNull(s.await("registered u1", device));
            assertTrue(connected());
            s.type("logout u1");
            assertTrue(StandIn.until(device, () -> RegistrationService.self == null));
            assertFalse(MyApp.sp.getBoolean("keep connection", true));
            // The logout notification stays after the service is gone.
            assertEquals("Logged out | 127.0.0.1:" + s.port, note());
            assertNotNull(s.await("/publish closed", device));
        }
    }
}
