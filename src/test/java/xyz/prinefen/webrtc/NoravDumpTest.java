package xyz.prinefen.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.prinefen.host.Device;
import xyz.prinefen.webui.Norav;

/** Job 13: a norav start shares the screen with the overlay; a dump on the screen channel is uploaded,
 *  deleted and reported there; the server gone shows on the overlay; unbind ends it all. */
@RunWith(RobolectricTestRunner.class)
public class NoravDumpTest {
    private final Device device = new Device();

    @After
    public void tearDown() {
        Norav.unbind();
        MyApp.putBoolean("keep connection", false);
        device.services();
    }

    private boolean overlay(String text) throws InterruptedException {
        return StandIn.until(device, () -> {
            for (Intent i; (i = device.nextActivity()) != null; ) device.capture(i);
            return text == null ? device.overlay() == null : text.equals(device.overlay());
        });
    }

    @Test
    public void aDumpIsUploadedDeletedAndReported() throws Exception {
        Device.setUp();
        byte[] bytes = "recording".getBytes(StandardCharsets.UTF_8);
        File rec = File.createTempFile("rec", ".bin");
        Files.write(rec.toPath(), bytes);
        try (StandIn s = new StandIn(0)) {
            MyApp.sp.edit().putString("server_preference", "127.0.0.1:" + s.port).putString("id_preference", "u1")
                    .putString("web.src_screen.audio", "none").commit();
            MyApp.putBoolean("keep connection", true);
            assertNotNull(s.await("registered u1", device));
            s.type("start u1 norav");
            assertTrue(overlay("Publishing"));
            String screen = s.await("\"cmd\":\"screen\"", device);
            assertTrue(screen, screen.contains("\"id\":\"u1\"") && screen.contains("\"pw\":\"***\"") && screen.contains("\"norav\":true"));
            s.type("dump u1 7 " + Uri.fromFile(rec));
            assertNotNull(s.await("/upload saved " + rec.getName() + " 9 bytes (id u1, feed 7)", device));
            String report = s.await("\"result\":\"ok\"", device);
            assertTrue(report, report.contains("{\"cmd\":\"dump\",\"feed\":7,") && report.contains("\"name\":\"" + rec.getName() + "\""));
            assertArrayEquals(bytes, Files.readAllBytes(new File("target/standin/uploads", rec.getName()).toPath()));
            assertFalse(rec.exists());
        }
        assertTrue(overlay("Server disconnected"));
        Norav.unbind();
        assertTrue(overlay(null));
        assertFalse(MyApp.device_norav);
        assertFalse(device.services.containsKey("xyz.prinefen.webui.ScreenService"));
    }
}
