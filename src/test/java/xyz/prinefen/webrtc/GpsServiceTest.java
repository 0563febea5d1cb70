package xyz.prinefen.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.prinefen.host.Device;
import xyz.prinefen.host.Page;

/** Job 12: GpsService sends the location to the page, else the screen channel, else (Always) /api/gps. */
@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
        // Statics left by earlier tests in this sandbox.
        GpsService.web = GpsService.screen = null;
        GpsService.always = false;
    }

    @After
    public void tearDown() {
        device.services.values().forEach(c -> c.destroy());
    }

    @Test
    public void sendsToThePageThenToTheApi() throws Exception {
        try (StandIn s = new StandIn(0)) {
            MyApp.sp.edit().putString("server_preference", "127.0.0.1:" + s.port).putString("id_preference", "u1")
                    .putString("web.pw", "0cc175b9c0f1b6a831c399e269772661").putString("gps send type", "Always").commit();
            MyApp.self.onCreate();
            Page page = new Page();
            device.services();
            device.fix(37.5, 127.25);
            JSONObject g = page.last("gps");
            assertTrue(g.getBoolean("enabled"));
            assertEquals(37.5, g.getDouble("la"), 1e-9);
            assertEquals(127.25, g.getDouble("lo"), 1e-9);
            // No page: the location goes to the server.
            page.controller.pause().stop().destroy();
            // The query keeps its decimal point where the device's locale writes a comma.
            Locale.setDefault(Locale.GERMANY);
            device.fix(37.625, 127.5);
            String l = s.await("GET /api/gps", device);
            Locale.setDefault(Locale.US);
            assertTrue(l, l.contains("?id=u1&pw=***&la=37.625&lo=127.5&") && l.contains("&ac=5.0&provider=fused&n=2 200"));
            device.location(false);
            assertEquals("GET /api/gps?id=u1&pw=***&enabled=false 200", s.await("GET /api/gps", device));
        }
    }

    @Test
    public void sendLocationBranches() throws Exception {
        List<JSONObject> web = new ArrayList<>(), screen = new ArrayList<>();
        GpsService.web = web::add;
        GpsService.screen = screen::add;
        MyApp.phone = "u1";
        MyApp.gps_send_type = "On Publish";
        GpsService.start(MyApp.self);
        device.services();
        // The page first.
        device.fix(1.5, 2.5);
        assertEquals(1, web.size());
        assertTrue(screen.isEmpty());
        // Then the screen channel, with the id and the fix as data.
        GpsService.web = null;
        device.fix(3.5, 4.5);
        JSONObject m = screen.get(0);
        assertEquals("u1", m.getString("id"));
        assertEquals(3.5, m.getJSONObject("data").getDouble("la"), 1e-9);
        assertEquals("fused", m.getString("provider"));
        assertEquals(2, m.getInt("n"));
        // Location off: each says enabled false, without a fix.
        device.location(false);
        assertFalse(screen.get(1).getJSONObject("data").getBoolean("enabled"));
        GpsService.web = web::add;
        GpsService.self.sendLocation();
        assertFalse(web.get(1).getBoolean("enabled"));
        assertFalse(web.get(1).has("la"));
    }
}
