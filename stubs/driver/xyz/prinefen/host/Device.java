// Host stand-in: the device's part under Robolectric, for the console driver and the tests. Sets up
// Robolectric's camera shadows (a back and a front camera), codec shadows (an H.264 and an AAC
// encoder), the runtime permissions, and a USB UVC camera that can be plugged in and pulled out.
// An instance also plays the system: it starts the services the app asks for and destroys those
// that stop, hands over the activities the app starts, grants location and feeds fixes through
// Robolectric's location shadow, and reads the app's notifications. Robolectric has no screen capture, so
// the system's part of it is played here too: ConsentActivity's permission and capture dialogs, answered
// with a projection (Projection, standing for the system's) or refused, and the overlay permission.
package xyz.prinefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import xyz.prinefen.webui.ConsentActivity;

public final class Device {
    /** Camera and microphone (and the extras the app asks for with them). */
    public static final String CAMERA = Manifest.permission.CAMERA, MIC = Manifest.permission.RECORD_AUDIO;
    /** The permission action of the app's USB monitor (its package name + ".USB_PERMISSION"). */
    public static final String USB_PERMISSION = "xyz.prinefen.hancaster.USB_PERMISSION";

    /** Cameras, encoders and granted permissions (the overlay too), as a phone has them. */
    public static void setUp() {
        cameras();
        codecs();
        ShadowAudioRecord.setSource(MICROPHONE);
        shadowOf(app()).grantPermissions(CAMERA, MIC,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The permission dialog: answers that request of the activity with each permission as the device has it. */
    public static void answer(Activity a, ShadowActivity.PermissionsRequest r) {
        int[] res = new int[r.requestedPermissions.length];
        for (int i = 0; i < res.length; i++) res[i] = a.checkSelfPermission(r.requestedPermissions[i]);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, res);
        ShadowLooper.idleMainLooper();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A microphone that gives silence in real time: 48 kHz, 16-bit stereo (192 bytes a ms). */
    private static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
            return pace(size, size / 192);
        }

        @Override public int readInShortArray(short[] b, int off, int size, boolean blocking) {
            return pace(size, size / 96);
        }
    };

    private static int pace(int size, long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /** Back "0": 1080p/720p/480p, 15-30, 30 and 7-60 fps, flash, zoom 1-8. Front "1": 720p/480p, 15-30 fps. */
    public static void cameras() {
        CameraManager cm = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90, true,
                new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)));
        shadowOf(cm).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270, false,
                new Size(1280, 720), new Size(640, 480)));
    }

    @SuppressWarnings("unchecked")
    private static CameraCharacteristics camera(int facing, int orientation, boolean flash, Size... sizes) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size z : sizes) map.addOutputSize(z);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                flash ? new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(7, 60)} : new Range[]{new Range<>(15, 30)});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        if (flash) s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        return cc;
    }

    /** A hardware H.264 encoder (up to 1920x1920, 16-aligned) and an AAC-LC encoder; no H.265, no Opus. */
    public static void codecs() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        encoder("c2.hw.avc.encoder", avc, new int[]{CodecCapabilities.COLOR_FormatSurface},
                level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41));
        encoder("c2.sw.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), null,
                level(CodecProfileLevel.AACObjectLC, 0));
    }

    private static void encoder(String name, MediaFormat f, int[] colors, CodecProfileLevel pl) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(f).setIsEncoder(true).setProfileLevels(new CodecProfileLevel[]{pl});
        if (colors != null) caps.setColorFormats(colors);
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setIsHardwareAccelerated(colors != null).setCapabilities(caps.build()).build();
        ShadowMediaCodecList.addCodec(info);
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel pl = new CodecProfileLevel();
        pl.profile = profile;
        pl.level = level;
        return pl;
    }

    /** Grants or takes back a runtime permission, as the user does in the settings. */
    public static void permit(String permission, boolean granted) {
        if (granted) shadowOf(app()).grantPermissions(permission);
        else shadowOf(app()).denyPermissions(permission);
    }

    /** A UVC webcam: no device class, one video-class interface (14); vendor 0x046d, product 0x0825. */
    public static UsbDevice uvcCamera() {
        return usb("/dev/bus/usb/001/002", 0, 0, UsbConstants.USB_CLASS_VIDEO);
    }

    /** A device on that bus path with that device class and subclass and one interface of that class. */
    public static UsbDevice usb(String name, int deviceClass, int deviceSubclass, int interfaceClass) {
        UsbConfiguration conf = new UsbConfiguration(1, "config", 0x80, 250);
        UsbInterface intf = new UsbInterface(0, 0, "if0", interfaceClass, 1, 0);
        intf.setEndpoints(new UsbEndpoint[0]);
        conf.setInterfaces(new UsbInterface[]{intf});
        boolean video = interfaceClass == UsbConstants.USB_CLASS_VIDEO;
        return new UsbDevice.Builder(name, 0x046d, 0x0825, deviceClass, deviceSubclass, 0, "Maker",
                video ? "UVC Camera" : "USB Device", "1.0", new UsbConfiguration[]{conf}, "S1",
                false, false, false, false, video).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "S1"; }
                });
    }

    /** Plugs the device in: the bus lists it (permission as given), the system broadcasts the
     *  attach and starts the activity with it (its device filter matches). */
    public static void attach(UsbDevice d, boolean permitted, Page page) {
        UsbManager um = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        shadowOf(um).addOrUpdateUsbDevice(d, permitted);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        ShadowLooper.idleMainLooper();
        if (page != null) page.controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, d));
        ShadowLooper.idleMainLooper();
    }

    /** Pulls the device out: the bus drops it and the system broadcasts the detach, to the
     *  registered receivers and to the manifest's (which Robolectric leaves out). */
    public static void detach(UsbDevice d) throws ReflectiveOperationException {
        UsbManager um = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        shadowOf(um).removeUsbDevice(d);
        Intent i = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d);
        app().sendBroadcast(i);
        for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(i, 0))
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app(), i);
        ShadowLooper.idleMainLooper();
    }

    /** Answers the app's USB permission request as the system dialog does. */
    public static void answerUsb(UsbDevice d, boolean granted) {
        UsbManager um = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        if (granted) shadowOf(um).addOrUpdateUsbDevice(d, true);
        app().sendBroadcast(new Intent(USB_PERMISSION).setPackage(app().getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        ShadowLooper.idleMainLooper();
    }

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

    /** The capture dialog's answer: allow (a projection), else refuse. */
    public boolean allow = true;
    private ActivityController<ConsentActivity> consent;

    /** Plays the system for an activity the app started: runs ConsentActivity (its permission request
     *  answered) or answers the capture dialog that it asks for. Says what it did; null for other activities. */
    public String capture(Intent i) {
        String n = i.getComponent() == null ? "" : i.getComponent().getClassName(), out;
        if (n.equals(ConsentActivity.class.getName())) {
            consent = Robolectric.buildActivity(ConsentActivity.class, i).setup();
            ShadowActivity.PermissionsRequest r = shadowOf(consent.get()).getLastRequestedPermission();
            if (r != null) answer(consent.get(), r);
            out = "activity: ConsentActivity" + (r == null ? "" : ", permissions " + String.join(" ", r.requestedPermissions));
        } else if (consent != null && n.equals(app.getSystemService(MediaProjectionManager.class)
                .createScreenCaptureIntent().getComponent().getClassName())) {
            shadowOf(consent.get()).receiveResult(i, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow
                    ? new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection()) : null);
            out = "consent: " + (allow ? "allowed" : "refused");
        } else return null;
        if (consent.get().isFinishing()) {
            consent.pause().stop().destroy();
            consent = null;
        }
        ShadowLooper.idleMainLooper();
        return out;
    }

    /** The system's screen projection that the capture dialog hands over. */
    public static final class Projection extends IMediaProjection.Stub {
        @Override public void start(IMediaProjectionCallback c) {}
        @Override public void stop() {}
        @Override public boolean canProjectAudio() { return true; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback c) {}
        @Override public void unregisterCallback(IMediaProjectionCallback c) {}
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie c) {}
        @Override public void setTaskId(int id) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int id) {}
    }

    /** The text of the overlay window the app shows (a TextView on the WindowManager), or null. */
    public String overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) if (v instanceof TextView) return ((TextView) v).getText().toString();
        return null;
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
