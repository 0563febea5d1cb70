package xyz.prinefen.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the application start reads the settings and sets up sounds, USB, SSL and services. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithEmptySettings() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertEquals("localhost:9443", MyApp.host);
        assertEquals("wss://localhost:9443/publish", MyApp.wsURL.toString());
        assertEquals("None", MyApp.gps_send_type);
        assertFalse(MyApp.keep_connection);
        assertTrue(MyApp.sampleId_start > 0 && MyApp.sampleId_stop > 0);
        assertNotNull(app.getUsbMonitor());
        assertNull(MyApp.usbDevice);
        // The debug build's trust-any context.
        assertEquals("TLS", MyApp.sslContext.getProtocol());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startsWithSavedSettings() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        MyApp.sp.edit().putString("server_preference", "127.0.0.1:9443").putString("id_preference", "u1")
                .putString("display_name_preference", "Desk").putString("gps send type", "Always").commit();
        app.onCreate();
        assertEquals("wss://127.0.0.1:9443/publish", MyApp.wsURL.toString());
        // "Always" starts the GPS service at app start.
        assertTrue(GpsService.always);
        assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Clearing the settings tells the listener with a null key.
        MyApp.sp.edit().clear().commit();
    }
}
