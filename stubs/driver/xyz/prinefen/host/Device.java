// Host stand-in: the device's part under Robolectric, for the console driver and the tests. It plays
// the system: starts the services the app asks for and destroys those that stop, hands over the
// activities the app starts, grants location and feeds fixes through Robolectric's location shadow,
// and reads the app's notifications.
package xyz.prinefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

public final class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    /** Running services by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Integer, String> shown = new HashMap<>();
    private int startId;

    /** Location on, the fused provider on, and the location permissions granted. */
    public Device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
    }

    /** Starts the services the app asked for and destroys those stopped; says what it did. */
    public List<String> services() {
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String n = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(n);
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(n).asSubclass(Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(n, c);
                out.add("service: started " + n.substring(n.lastIndexOf('.') + 1));
            }
            c.withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stop(i.getComponent().getClassName(), out);
        for (String n : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(n).get()).isStoppedBySelf()) stop(n, out);
        ShadowLooper.idleMainLooper();
        return out;
    }

    private void stop(String n, List<String> out) {
        ServiceController<? extends Service> c = services.remove(n);
        if (c == null) return;
        c.destroy();
        out.add("service: stopped " + n.substring(n.lastIndexOf('.') + 1));
    }

    /** The next activity the app started, or null. */
    public Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** A location fix from the fused provider, 3 s after the last (GpsService asks for 3 s or more). */
    public void fix(double la, double lo) {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.FUSED_PROVIDER);
        l.setLatitude(la);
        l.setLongitude(lo);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /** Location in the device settings. */
    public void location(boolean on) {
        shadowOf(lm).setLocationEnabled(on);
        ShadowLooper.idleMainLooper();
    }

    /** Title and text of each active notification, by id. */
    public Map<Integer, String> notes() {
        Map<Integer, String> m = new TreeMap<>();
        for (StatusBarNotification s : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            android.os.Bundle x = s.getNotification().extras;
            m.put(s.getId(), x.getCharSequence(Notification.EXTRA_TITLE) + " | " + x.getCharSequence(Notification.EXTRA_TEXT));
        }
        return m;
    }

    /** The notifications posted or changed since the last call, and those gone. */
    public List<String> changedNotes() {
        Map<Integer, String> now = notes();
        List<String> out = new ArrayList<>();
        now.forEach((id, s) -> {
            if (!s.equals(shown.get(id))) out.add("note " + id + ": " + s);
        });
        shown.keySet().forEach(id -> {
            if (!now.containsKey(id)) out.add("note " + id + ": gone");
        });
        shown.clear();
        shown.putAll(now);
        return out;
    }
}
