/*
 * Holds the app's process-wide state as static fields and drives the USB camera layer. onCreate
 * first reads every tracked preference through onSharedPreferenceChanged and caches the app
 * version. It then picks an attached UVC device that already has permission, registers a
 * USBMonitor and may start a capability probe. Last, it starts the registration and GPS services
 * as settings require and builds the TLS context. Each permission request records a
 * PermissionPurpose, and the monitor's onConnect callback reads it to decide whether to keep the
 * opened UVCCamera or release it after reading its supported sizes. The camera, the supported-size
 * string, the purpose and the active listener are shared under usbSync, and listeners are called
 * back on the main thread.
 */
package xyz.prinefen.webrtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.prinefen.webui.ShellCommands;

/**
 * Registered as a preference listener in onCreate, so a change to any tracked key updates the
 * matching static field at once. Static members reach resources and services through self, which
 * is set at the start of onCreate and is null before it runs.
 */
public class MyApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Log tag shared by the capability and preview logs below; each line it carries is a run of
     * key=value pairs such as app, phase, result and detail.
     */
    public static final String UVC_COMPARE_TAG = "UVC_COMPARE";

    /**
     * Receives camera events from the USB monitor callbacks. At most one listener is active, set
     * and cleared through setActiveUvcStateListener and clearActiveUvcStateListener, and both
     * methods are invoked on the main looper.
     */
    public interface UvcStateListener {
        void onCameraConnected(@NonNull UsbDevice device, @NonNull UVCCamera camera, @Nullable String supportedSize);
        void onCameraDisconnected(@Nullable UsbDevice device);
    }

    /**
     * Chosen by the caller of requestUsbPermission and read in onConnect: PROBE opens the camera
     * only to read its supported sizes and then releases it, while CAPTURE keeps the opened camera
     * and hands it to the active listener.
     */
    public enum PermissionPurpose {
        PROBE,
        CAPTURE
    }

    /**
     * Used by initSslContext when the TrustAnyTrustManager string resource parses as true; each
     * check method only logs its arguments and returns without throwing, and it lists no accepted
     * issuers.
     */
    private static class TrustAnyTrustManager extends X509ExtendedTrustManager {
        private static final String TAG = TrustAnyTrustManager.class.getSimpleName();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
            Log.i(TAG, "checkClientTrusted: " + Arrays.toString(chain) + ", " + authType + ", " + socket);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
            Log.i(TAG, "checkServerTrusted: " + Arrays.toString(chain) + ", " + authType + ", " + socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            Log.i(TAG, "checkClientTrusted: " + Arrays.toString(chain) + ", " + authType + ", " + engine);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            Log.i(TAG, "checkServerTrusted: " + Arrays.toString(chain) + ", " + authType + ", " + engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            Log.i(TAG, "checkClientTrusted: " + Arrays.toString(chain) + ", " + authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            Log.i(TAG, "checkServerTrusted: " + Arrays.toString(chain) + ", " + authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            Log.i(TAG, "getAcceptedIssuers");
            return new X509Certificate[0];
        }
    }

    private static final String TAG = MyApp.class.getSimpleName();
    /**
     * Set at the start of onCreate; the static notification, sound and SSL helpers read resources
     * and services through it.
     */
    public static MyApp self;
    public static String version;  // app version
    /**
     * Default preferences, assigned in onCreate before the listener is registered and before the
     * first reads.
     */
    public static SharedPreferences sp;
    public static String host;
    public static URI wsURL;
    public static String phone;
    public static String pw;
    public static String name;
    public static String gps_send_type;
    /**
     * Mirrors the keep-connection preference; turning it on starts RegistrationService and turning
     * it off stops it, see onSharedPreferenceChanged.
     */
    public static boolean keep_connection = false;
    public static boolean mic_muted = false;
    /**
     * Built by initSslContext; stays as it was, null at first, if the keystore asset cannot be
     * read, because that IOException is only logged.
     */
    public static SSLContext sslContext;
    /**
     * Filled from the keystore's private-key entry. When several aliases hold private keys, the
     * last one enumerated wins, and certificates then holds only that alias's certificate.
     */
    public static PrivateKey privateKey;
    public static X509Certificate[] certificates;
    /**
     * Makes load run its version lookup once per process, and tells the keep-connection branch
     * whether onCreate has finished reading settings.
     */
    private static boolean loaded = false;
    /**
     * Sound ids returned by SoundPool.load in loadSoundPool; they stay 0 until then.
     */
    public static int sampleId_start = 0;
    public static int sampleId_stop = 0;
    /**
     * Selected UVC device, shared by the static helpers and the monitor callbacks; set by
     * putDevice and cleared by removeDevice when the matching device detaches.
     */
    public static UsbDevice usbDevice;
    /**
     * The preference default is true, so USB capture is on unless the user turned it off.
     */
    public static boolean usb_device_enabled = false;
    public static boolean device_norav = false;
    public static boolean select_watcher = false;
    private static SoundPool soundPool;

    /**
     * One id for both startForeground and notify, so each call replaces the same notification
     * instead of adding a new one.
     */
    private static final int id = 401;  // Our unique foreground notification id
    @SuppressLint("StaticFieldLeak")
    private static NotificationManager notificationManager;
    /**
     * Recreated by build on every startForeground and notify call, so settings from an earlier
     * call, such as auto cancel for logout, do not carry over.
     */
    private static NotificationCompat.Builder builder;
    /**
     * Lock for the monitor, camera, supported size, purpose and active listener below; methods
     * ending in Locked expect the caller to hold it.
     */
    private final Object usbSync = new Object();
    /**
     * Volatile so getUsbMonitor can read it without taking usbSync.
     */
    private volatile USBMonitor appUsbMonitor;
    private volatile UVCCamera appUvcCamera;
    /**
     * Volatile so usbSupportedSize can return it without taking usbSync.
     */
    private volatile String appSupportedSize;
    @Nullable
    private volatile UvcStateListener activeUvcStateListener;
    /**
     * Purpose of the last permission request, read by onConnect. A failed request or a cancel
     * resets it to CAPTURE, while a successful connect leaves it as set.
     */
    private PermissionPurpose connectPurpose = PermissionPurpose.CAPTURE;
    @Nullable
    private static Notification notification;

    /**
     * Order matters here. self and the notification manager come first because the static helpers
     * use them. Preferences are replayed before load sets loaded, so the keep-connection branch
     * does not start registration twice. The USB layer is registered before the probe request that
     * needs the monitor.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate: " + getApplicationInfo().targetSdkVersion);
        super.onCreate();
        self = this;  // This instance
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        loadSoundPool();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(this);

        // Replays every tracked key through the listener, so the static fields hold stored values
        // or defaults before anything reads them.
        onSharedPreferenceChanged(sp, getString(R.string.pref_server_key));
        onSharedPreferenceChanged(sp, getString(R.string.pref_id_key));
        onSharedPreferenceChanged(sp, getString(R.string.pref_pw_key));
        onSharedPreferenceChanged(sp, getString(R.string.pref_display_name_key));
        onSharedPreferenceChanged(sp, getString(R.string.pref_gps_send_type_key));
        onSharedPreferenceChanged(sp, getString(R.string.pref_keep_connection_key));
        onSharedPreferenceChanged(sp, getString(R.string.pref_usb_device_enable_key));
        onSharedPreferenceChanged(sp, getString(R.string.pref_select_watcher_key));

        // Sets loaded after the replays above, so only later keep-connection changes start
        // registration from the listener.
        load();
        // Picks the first attached UVC device that already has permission; with no such device
        // usbDevice stays null.
        getDeviceList();
        initUsbLayer();
        // A probe runs here only when the monitor already reports permission for the selected
        // device and USB use is enabled.
        if (usb_device_enabled && usbDevice != null && hasUsbPermission()) {
            requestUsbPermission(PermissionPurpose.PROBE);
        }

        // Start server registration
        if (keep_connection) startRegistration(this);

        // Start gps service
        if (gps_send_type.equals(getString(R.string.gps_send_type_always_value))) {
            GpsService.always = true;
            GpsService.start(this);
        }

        // Replaces the default handler for every thread. The crash is logged and recorded to
        // Crashlytics, then the process exits with status 0 without passing the throwable on to
        // any earlier handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            log(Log.ERROR, TAG, "uncaughtException: " + t);
            recordException(e);
            System.exit(0);
        });

        // Only exceptions other than IOException reach this catch, since initSslContext logs
        // IOException itself. The toast shows the exception text and the app keeps running without
        // a new SSL context.
        try {
            initSslContext();
        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
            Log.w(TAG, ex.toString(), ex);
        }
    }

    /**
     * Builds a one-stream pool with notification attributes and starts loading both sounds. load
     * returns each id at once while decoding finishes later, and the listener only logs each
     * completion with its status.
     */
    private void loadSoundPool() {
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(aa)
                .setMaxStreams(1)
                .build();
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            Log.e(TAG, "onLoadComplete: " + sampleId + ", " + status);
        });
        sampleId_start = soundPool.load(this, R.raw.alarm_01, 1);
        sampleId_stop = soundPool.load(this, R.raw.microwave_beep, 1);
        Log.e(TAG, "SoundPool.load: " + sampleId_start + ", " + sampleId_stop);
    }

    /**
     * Destroys the monitor and releases the camera under usbSync, then clears the cached size and
     * listener. Monitor destroy errors are ignored, so the remaining cleanup still runs.
     */
    @Override
    public void onTerminate() {
        Log.i(TAG, "onTerminate");
        super.onTerminate();
        synchronized (usbSync) {
            if (appUsbMonitor != null) {
                try { appUsbMonitor.destroy(); } catch (Exception ignored) {}
            }
            appUsbMonitor = null;
            releaseAppUvcCameraLocked();
            clearUvcCapabilityLocked();
            activeUvcStateListener = null;
        }
        sp.unregisterOnSharedPreferenceChangeListener(this);
        if (soundPool != null) soundPool.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Caches versionName. If the package lookup fails, version stays null, and loaded is still set
     * so the lookup is not retried.
     */
    private void load() {
        if (loaded) return;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e.toString());
        }
        loaded = true;
    }

    /**
     * Updates the one static field that matches key, taking defaults from resources when the key
     * is unset; unknown keys are ignored. Called by the framework after edits and directly by
     * onCreate.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @Nullable String key) {
        if (key == null) return;  // cleared (Android 11+): no single key to follow
        if (key.equals(getString(R.string.pref_server_key))) {
            host = sharedPreferences.getString(key, getString(R.string.default_host));
            Log.d(TAG, "Host : " + host);
            // Tags crash reports with the server in use.
            FirebaseCrashlytics.getInstance().setCustomKey("server", host);
            try {
                wsURL = new URI(String.format("wss://%s/publish", host));
            } catch (URISyntaxException e) {
                Log.e(TAG, key + ": " + host, e);
            }
        } else if (key.equals(getString(R.string.pref_id_key))) {
            // An empty id is not sent to Crashlytics as the user id.
            phone = sharedPreferences.getString(key, "");
            if (!phone.isEmpty()) FirebaseCrashlytics.getInstance().setUserId(phone);
        } else if (key.equals(getString(R.string.pref_pw_key))) {
            pw = sharedPreferences.getString(key, getString(R.string.pref_pw_default));
        } else if (key.equals(getString(R.string.pref_display_name_key))) {
            name = sharedPreferences.getString(key, getString(R.string.default_name));
        } else if (key.equals(getString(R.string.pref_gps_send_type_key))) {
            gps_send_type = sharedPreferences.getString(key, getString(R.string.gps_send_type_none_value));
        } else if (key.equals(getString(R.string.pref_keep_connection_key))) {
            // A later switch to true starts the service from here. Switching to false stops it
            // only if a RegistrationService instance is running.
            keep_connection = sharedPreferences.getBoolean(key, false);
            // At app start onCreate starts it once the settings are read.
            if (keep_connection) { if (loaded) startRegistration(this); }
            else stopRegistration();
        } else if (key.equals(getString(R.string.pref_usb_device_enable_key))) {
            usb_device_enabled = sharedPreferences.getBoolean(key, true);
        } else if (key.equals(getString(R.string.pref_select_watcher_key))) {
            select_watcher = sharedPreferences.getBoolean(key, false);
        }
    }

    /**
     * Rebuilds the notification, titles it from RegistrationService.status and promotes the
     * service. Only the exact value server_connected counts as connected, and from Android Q the
     * service type is taken from the manifest.
     */
    public static void startForeground(RegistrationService self) {
        Intent intent = new Intent(self, WebUiActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                self, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        build(contentIntent);

        if (RegistrationService.status.equals("server_connected")) //True if server connected
            builder.setContentTitle(self.getString(R.string.status_server_connected));
        else
            builder.setContentTitle(self.getString(R.string.status_server_disconnected));

        builder.setContentText(RegistrationService.text);
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            self.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            self.startForeground(id, notification);
        }
    }

    /**
     * Updates the shown notification in place. An action other than the three known values leaves
     * the title unset, and only logout marks the notification to be dismissed when tapped.
     */
    public static void notify(String action, String text) {
        Intent intent = new Intent(MyApp.self, WebUiActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                MyApp.self, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        build(contentIntent);
        switch (action) {
            case "server_connected":
                builder.setContentTitle(self.getString(R.string.status_server_connected));
                break;
            case "server_disconnected":
                builder.setContentTitle(self.getString(R.string.status_server_disconnected));
                break;
            case "logout":
                builder.setAutoCancel(true);
                builder.setContentTitle(self.getString(R.string.status_server_logout));
                break;
        }
        builder.setContentText(text);
        notification = builder.build();
        notificationManager.notify(id, notification);
    }

    /**
     * Creates a fresh builder on the channel named by TAG and registers that channel on each call;
     * the content intent opens WebUiActivity.
     */
    private static void build(PendingIntent contentIntent) {
        String CHANNEL_ID = TAG;
        builder = new NotificationCompat.Builder(self, CHANNEL_ID).setDefaults(Notification.DEFAULT_ALL);
        builder.setSmallIcon(android.R.drawable.ic_menu_camera);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setContentIntent(contentIntent);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Plays at full volume on both channels, with no loop and at normal rate; it needs the pool
     * built by onCreate.
     */
    public static void play(int sampleId) {
        soundPool.play(sampleId, 1, 1, 0, 0, 1.0f);
    }

    /**
     * Plays the start sound at zero volume on both channels, so nothing is heard; returns quietly
     * when the pool is not built yet.
     */
    public static void primeAudio() {
        if (soundPool == null) return;
        soundPool.play(sampleId_start, 0, 0, 0, 0, 1.0f);
    }

    /**
     * Takes the first attached device that is UVC and already permitted. HashMap iteration order
     * is not defined, so with several such devices any one of them may be chosen.
     */
    private void getDeviceList() {
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        for (String s : deviceList.keySet()) {
            UsbDevice device = deviceList.get(s);
            assert device != null;
            Log.i(TAG, "UsbDevice: " + device.getProductName() + ", " + device.getDeviceName());
            if (isUvcDevice(device) && manager.hasPermission(device)) {
                usbDevice = device;
                break;
            }
        }
    }

    /**
     * Checks the class and subclass pairs listed below first, then looks for any interface of the
     * video class. A null device, or one failing every check, is not UVC.
     */
    public static boolean isUvcDevice(@Nullable UsbDevice device) {
        if (device == null) return false;

        int cls = device.getDeviceClass();
        int sub = device.getDeviceSubclass();
        // Device level hints commonly used by UVC devices.
        if (cls == UsbConstants.USB_CLASS_MISC && sub == 2) return true;
        if (cls == 120 && sub == 0) return true;
        if (cls == 9 && sub == 4) return true;
        if (cls == 4 && sub == 9) return true;

        // Fallback: treat video class interfaces as UVC.
        int ifCount = device.getInterfaceCount();
        for (int i = 0; i < ifCount; i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * For log lines, returns the first non-empty value of product name, then manufacturer name,
     * then the device path name; a null device gives the text null.
     */
    @NonNull
    public static String toString(@Nullable UsbDevice device) {
        if (device == null) return "null";
        String name = device.getProductName();
        if (name != null && !name.isEmpty()) return name;
        name = device.getManufacturerName();
        if (name != null && !name.isEmpty()) return name;
        name = device.getDeviceName();
        return name != null ? name : "unknown";
    }

    /**
     * Replaces the selected device without checking it; a null argument clears the selection.
     */
    public static void putDevice(@Nullable UsbDevice usbDevice) {
        MyApp.usbDevice = usbDevice;
        Log.e(TAG, "putDevice: " + toString(usbDevice));
    }

    /**
     * A null detached device clears the selection whatever it was. Otherwise only a device that
     * matches by isSameDevice clears it, so detaching a second camera keeps the current one.
     */
    public static void removeDevice(@Nullable UsbDevice detached) {
        Log.e(TAG, "removeDevice: detached=" + toString(detached) + ", current=" + toString(usbDevice));
        if (usbDevice == null) return;
        if (detached == null || isSameDevice(usbDevice, detached)) {
            usbDevice = null;
        }
    }

    /**
     * Checks identity first; otherwise vendor id, product id, device id and path name must all
     * match. A null on one side only never matches.
     */
    private static boolean isSameDevice(@Nullable UsbDevice a, @Nullable UsbDevice b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.getVendorId() == b.getVendorId()
                && a.getProductId() == b.getProductId()
                && a.getDeviceId() == b.getDeviceId()
                && Objects.equals(a.getDeviceName(), b.getDeviceName());
    }

    /**
     * USB capture is used only when a device is selected and the preference allows it.
     */
    public static boolean useUSBDevice() {
        return usbDevice != null && usb_device_enabled;
    }

    /**
     * The listener is read under the lock but called outside it, on the main looper; the captured
     * listener still gets the event even if it is cleared before the post runs.
     */
    private void notifyCameraConnected(@NonNull UsbDevice device, @NonNull UVCCamera camera, @Nullable String supportedSize) {
        UvcStateListener listener;
        synchronized (usbSync) {
            listener = activeUvcStateListener;
        }
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onCameraConnected(device, camera, supportedSize));
    }

    private void notifyCameraDisconnected(@Nullable UsbDevice device) {
        UvcStateListener listener;
        synchronized (usbSync) {
            listener = activeUvcStateListener;
        }
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onCameraDisconnected(device));
    }

    private void notifyStartActivityUsbStateChanged() {
        ShellCommands.usbChanged();
    }

    /**
     * Closes and destroys the held camera, ignoring errors so the field is always nulled; callers
     * must hold usbSync.
     */
    private void releaseAppUvcCameraLocked() {
        if (appUvcCamera != null) {
            try { appUvcCamera.close(); } catch (Exception ignored) {}
            try { appUvcCamera.destroy(); } catch (Exception ignored) {}
        }
        appUvcCamera = null;
    }

    /**
     * Clears only the cached size; the selected device is left to removeDevice.
     */
    private void clearUvcCapabilityLocked() {
        appSupportedSize = null;
    }

    /**
     * Callbacks from the app's USBMonitor. Attach selects the device and may probe, connect opens
     * the camera as connectPurpose says, and disconnect drops the camera. Detach also drops the
     * cached size and the selection, and cancel resets the purpose.
     */
    private final USBMonitor.OnDeviceConnectListener appUsbListener = new USBMonitor.OnDeviceConnectListener() {
        // Non-UVC devices are ignored and leave the selection unchanged; a new UVC device replaces
        // the current one before any probe.
        @Override
        public void onAttach(@Nullable UsbDevice device) {
            if (device == null) return;
            if (!isUvcDevice(device)) {
                Log.i(TAG, "onAttach: skip non-UVC device " + MyApp.toString(device));
                return;
            }
            putDevice(device);
            notifyStartActivityUsbStateChanged();
            if (usb_device_enabled && hasUsbPermission()) {
                requestUsbPermission(PermissionPurpose.PROBE);
            }
        }

        // The purpose is read once at entry, so a request made while this runs affects only the
        // next connect. Any failure while opening or reading sizes closes and destroys the new
        // camera and leaves the held camera and cached size as they were.
        @Override
        public void onConnect(@Nullable UsbDevice device, @Nullable USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            if (device == null || ctrlBlock == null) return;
            PermissionPurpose purpose;
            synchronized (usbSync) {
                purpose = connectPurpose;
            }
            Log.i(TAG, "onConnect: device=" + device.getDeviceName()
                    + " createNew=" + createNew
                    + " purpose=" + purpose);
            putDevice(device);
            UVCCamera camera = null;
            try {
                camera = new UVCCamera();
                camera.open(ctrlBlock);
                camera.setUsbErrorCallback(string -> Log.e(TAG, "onUsbError: code=" + string + ", device=" + device.getDeviceName()));
                String supportedSize = camera.getSupportedSize();
                // Logs -1 as the length when no size string came back.
                Log.i(UVC_COMPARE_TAG, "app=webrtc phase=onConnect result=info detail=supportedSizeLen="
                        + (supportedSize != null ? supportedSize.length() : -1));
                logUsbCapabilities("webrtc", supportedSize);
                // For CAPTURE, the previous camera is released before the new one is stored, so at
                // most one camera is held.
                if (purpose != PermissionPurpose.PROBE) {
                    synchronized (usbSync) {
                        releaseAppUvcCameraLocked();
                        appUvcCamera = camera;
                        appSupportedSize = supportedSize;
                    }
                    ShellCommands.usbChanged();
                    notifyCameraConnected(device, camera, supportedSize);
                } else {
                    synchronized (usbSync) {
                        appSupportedSize = supportedSize;
                    }
                    ShellCommands.usbChanged();
                    // A probe only reads the capabilities, so the camera is released right away
                    try { camera.close(); } catch (Exception ignored) {}
                    try { camera.destroy(); } catch (Exception ignored) {}
                }
            } catch (Exception ex) {
                Log.w(TAG, "appUsbListener/onConnect failed", ex);
                Log.i(UVC_COMPARE_TAG, "app=webrtc phase=onConnect result=fail detail="
                        + ex.getClass().getSimpleName() + ":" + ex.getMessage());
                if (camera != null) {
                    try { camera.close(); } catch (Exception ignored) {}
                    try { camera.destroy(); } catch (Exception ignored) {}
                }
            }
        }

        // Drops the held camera but keeps the cached supported size and the selected device, so
        // capability queries still answer until detach.
        @Override
        public void onDisconnect(@Nullable UsbDevice device, @Nullable USBMonitor.UsbControlBlock ctrlBlock) {
            Log.i(TAG, "onDisconnect: device=" + (device != null ? device.getDeviceName() : "null"));
            synchronized (usbSync) {
                releaseAppUvcCameraLocked();
            }
            notifyStartActivityUsbStateChanged();
            notifyCameraDisconnected(device);
        }

        // Listeners learn of the disconnect before the selection is cleared and the shell is told
        // of the change.
        @Override
        public void onDettach(@Nullable UsbDevice device) {
            Log.i(TAG, "onDettach: device=" + (device != null ? device.getDeviceName() : "null"));
            synchronized (usbSync) {
                releaseAppUvcCameraLocked();
                clearUvcCapabilityLocked();
            }
            notifyCameraDisconnected(device);
            removeDevice(device);
            notifyStartActivityUsbStateChanged();
        }

        // A cancelled permission prompt resets the purpose, so a later connect without a new
        // request is handled as CAPTURE, and the listener is told the camera is gone.
        @Override
        public void onCancel(@Nullable UsbDevice device) {
            Log.i(TAG, "onCancel: device=" + (device != null ? device.getDeviceName() : "null"));
            Log.i(UVC_COMPARE_TAG, "app=webrtc phase=onConnect result=cancel detail=permission-cancelled");
            synchronized (usbSync) {
                connectPurpose = PermissionPurpose.CAPTURE;
            }
            notifyCameraDisconnected(device);
        }
    };

    /**
     * Creates and registers the monitor once; later calls return at once while a monitor exists.
     */
    public void initUsbLayer() {
        synchronized (usbSync) {
            if (appUsbMonitor != null) return;
            appUsbMonitor = new USBMonitor(getApplicationContext(), appUsbListener);
            appUsbMonitor.register();
        }
    }

    /**
     * Read without the lock; null before initUsbLayer and after onTerminate.
     */
    public USBMonitor getUsbMonitor() {
        return appUsbMonitor;
    }

    /**
     * Replaces any earlier listener, since only one receives callbacks.
     */
    public void setActiveUvcStateListener(@Nullable UvcStateListener listener) {
        synchronized (usbSync) {
            activeUvcStateListener = listener;
            Log.i(TAG, "setActiveUvcStateListener: " + (listener != null ? listener.getClass().getSimpleName() : "null"));
        }
    }

    /**
     * Clears only when the given listener is still the active one, so a screen tearing down after
     * a newer one registered does not remove the newer listener.
     */
    public void clearActiveUvcStateListener(@Nullable UvcStateListener listener) {
        synchronized (usbSync) {
            if (activeUvcStateListener == listener) {
                activeUvcStateListener = null;
                Log.i(TAG, "clearActiveUvcStateListener: cleared");
            }
        }
    }

    /**
     * Returns true when the request was handed to the monitor. The device is chosen under the
     * lock: the selected one, else the first UVC device in the monitor's list. The lock is
     * released for putDevice and taken again, so the monitor is checked for null a second time.
     * connectPurpose is set before the request so that onConnect can read it.
     */
    public boolean requestUsbPermission(@NonNull PermissionPurpose purpose) {
        UsbDevice targetDevice;
        synchronized (usbSync) {
            if (appUsbMonitor == null) return false;
            if (usbDevice != null) {
                targetDevice = usbDevice;
            } else {
                List<UsbDevice> list = appUsbMonitor.getDeviceList();
                targetDevice = null;
                if (list != null) {
                    for (UsbDevice device : list) {
                        if (isUvcDevice(device)) {
                            targetDevice = device;
                            break;
                        }
                    }
                }
            }
        }
        if (targetDevice == null) {
            Log.i(TAG, "requestUsbPermission: no selected device");
            return false;
        }
        putDevice(targetDevice);
        synchronized (usbSync) {
            if (appUsbMonitor == null) return false;
            connectPurpose = purpose;
            try {
                Log.i(TAG, "requestUsbPermission: request " + purpose + " for " + targetDevice.getDeviceName());
                // A true result is treated as failure here: the purpose is reset to CAPTURE and
                // false is returned.
                boolean requestFailed = appUsbMonitor.requestPermission(targetDevice);
                if (requestFailed) {
                    Log.i(TAG, "requestUsbPermission: request failed by USBMonitor");
                    connectPurpose = PermissionPurpose.CAPTURE;
                }
                return !requestFailed;
            } catch (Exception ex) {
                Log.w(TAG, "requestUsbPermission failed: " + toString(targetDevice), ex);
                Log.i(TAG, "requestUsbPermission: failed " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
                connectPurpose = PermissionPurpose.CAPTURE;
                return false;
            }
        }
    }

    /**
     * Drops only the held camera; the cached size and the selection stay.
     */
    public void releaseUvcCamera() {
        synchronized (usbSync) {
            releaseAppUvcCameraLocked();
        }
    }

    /**
     * Returns false when there is no monitor or no selected device, or when the check throws.
     */
    public boolean hasUsbPermission() {
        synchronized (usbSync) {
            if (appUsbMonitor == null || usbDevice == null) return false;
            try {
                return appUsbMonitor.hasPermission(usbDevice);
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Last supported-size string read by a connect; null before any connect and after detach.
     */
    @Nullable
    public String usbSupportedSize() {
        return appSupportedSize;
    }

    /**
     * Maps the numeric format type from the capability JSON to a name for logs; unknown types log
     * as TYPE_ plus the number, so 9 gives TYPE_9.
     */
    @NonNull
    private static String formatTypeToName(int type) {
        switch (type) {
            case 4:
                return "YUV420";
            case 5:
                return "NV21";
            case 6:
                return "MJPEG";
            case 7:
                return "H264";
            default:
                return "TYPE_" + type;
        }
    }

    /**
     * Parses the size string as JSON with a formats array, where each format holds a type and a
     * frames array of size and fps entries, and logs one line per frame. Example: one format of
     * type 6 with two frames logs format=MJPEG type=6 with index=1/2 and then index=2/2. Empty
     * input, no formats or no frames log an empty result, and malformed JSON logs a fail line
     * without throwing.
     */
    private static void logUsbCapabilities(@NonNull String appName, @Nullable String supportedSize) {
        if (supportedSize == null || supportedSize.isEmpty()) {
            Log.i(UVC_COMPARE_TAG, "app=" + appName + " phase=capability result=empty detail=no-supported-size");
            return;
        }
        try {
            JSONObject root = new JSONObject(supportedSize);
            JSONArray formatArray = root.optJSONArray("formats");
            if (formatArray == null || formatArray.length() == 0) {
                Log.i(UVC_COMPARE_TAG, "app=" + appName + " phase=capability result=empty detail=no-formats");
                return;
            }
            for (int i = 0; i < formatArray.length(); i++) {
                JSONObject formatObj = formatArray.optJSONObject(i);
                if (formatObj == null) continue;
                int type = formatObj.optInt("type", -1);
                String formatName = formatTypeToName(type);
                JSONArray frameArray = formatObj.optJSONArray("frames");
                if (frameArray == null || frameArray.length() == 0) {
                    Log.i(UVC_COMPARE_TAG, "app=" + appName + " phase=capability format=" + formatName
                            + " type=" + type + " result=empty detail=no-frames");
                    continue;
                }
                for (int j = 0; j < frameArray.length(); j++) {
                    JSONObject frameObj = frameArray.optJSONObject(j);
                    if (frameObj == null) continue;
                    String sizeText = frameObj.optString("size", "unknown");
                    JSONArray fpsArray = frameObj.optJSONArray("fps");
                    String fpsText = fpsArray != null ? fpsArray.toString() : "[]";
                    Log.i(UVC_COMPARE_TAG, "app=" + appName
                            + " phase=capability format=" + formatName
                            + " type=" + type
                            + " size=" + sizeText
                            + " fps=" + fpsText
                            + " result=info detail=index=" + (j + 1) + "/" + frameArray.length());
                }
            }
        } catch (Exception ex) {
            Log.i(UVC_COMPARE_TAG, "app=" + appName + " phase=capability result=fail detail="
                    + ex.getClass().getSimpleName() + ":" + ex.getMessage());
        }
    }

    /**
     * Any value other than the MJPEG constant is labelled YUYV.
     */
    public static String formatFrameFormat(int frameFormat) {
        return frameFormat == UVCCamera.FRAME_FORMAT_MJPEG ? "MJPEG" : "YUYV";
    }

    /**
     * A null detail prints as the text null.
     */
    public static void logUvcCompare(@NonNull String appName, @NonNull String phase, int width, int height,
                                     int min_fps, int max_fps, int frameFormat, float bandwidth,
                                     @NonNull String result, @Nullable String detail) {
        Log.i(UVC_COMPARE_TAG, "app=" + appName
                + " phase=" + phase
                + " size=" + width + "x" + height
                + " fps=" + min_fps + "-" + max_fps
                + " format=" + formatFrameFormat(frameFormat)
                + " bandwidth=" + bandwidth
                + " result=" + result
                + " detail=" + detail);
    }

    /**
     * Logs an attempt, then success or fail, around setPreviewSize, and returns true only if it
     * did not throw; a null camera returns false without logging. The fail detail appends the
     * exception class and message, so detail d becomes d,IllegalArgumentException:msg.
     */
    public static boolean setPreviewConfig(@Nullable UVCCamera camera, @NonNull String appName,
                                           int width, int height,
                                           int min_fps, int max_fps, int frameFormat, float bandwidth,
                                           @NonNull String phase, @Nullable String detail) {
        if (camera == null) return false;
        try {
            logUvcCompare(appName, phase, width, height, min_fps, max_fps, frameFormat, bandwidth, "attempt", detail);
            camera.setPreviewSize(width, height, min_fps, max_fps, frameFormat, bandwidth);
            logUvcCompare(appName, phase, width, height, min_fps, max_fps, frameFormat, bandwidth, "success", detail);
            return true;
        } catch (Exception ex) {
            logUvcCompare(appName, phase, width, height, min_fps, max_fps, frameFormat, bandwidth, "fail",
                    detail + "," + ex.getClass().getSimpleName() + ":" + ex.getMessage());
            return false;
        }
    }

    /** sysfs의 speed 값(Mbps). 찾지 못하면 -1 */
    public static int usbLinkSpeedMbps(@Nullable UsbDevice device) {
        // Scans sysfs USB entries for the first whose hex idVendor and idProduct match the device
        // (00ff parses to 255). Its speed file is returned truncated to an int, so 1.5 gives 1 and
        // 480 gives 480. Entries lacking those files, or unreadable or unparseable ones, are
        // skipped, and -1 means no match or no readable directory.
        if (device == null) return -1;
        File usbSysfs = new File("/sys/bus/usb/devices");
        File[] entries = usbSysfs.listFiles();
        if (entries == null) return -1;
        for (File entry : entries) {
            try {
                String vid = readSysfs(entry, "idVendor");
                String pid = readSysfs(entry, "idProduct");
                if (vid == null || pid == null) continue;
                int vendorId = Integer.parseInt(vid, 16);
                int productId = Integer.parseInt(pid, 16);
                if (vendorId == device.getVendorId() && productId == device.getProductId()) {
                    String speed = readSysfs(entry, "speed"); // 1.5 / 12 / 480 / 5000 / 10000 / 20000
                    if (speed != null) return (int) Double.parseDouble(speed);
                }
            } catch (Exception ignored) {}
        }
        return -1;
    }

    /**
     * Returns the trimmed first line of the property file, or null when it is missing, empty or
     * unreadable.
     */
    private static String readSysfs(File dir, String prop) {
        try (BufferedReader r = new BufferedReader(new FileReader(new File(dir, prop)))) {
            String s = r.readLine();
            return (s == null) ? null : s.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries the two frame formats in an order chosen by link speed and stops at the first one that
     * setPreviewConfig accepts; false means both failed. A speed of 5000 or more tries YUYV then
     * MJPEG, while 480, or -1 when unknown, tries MJPEG first. The speed comes from the selected
     * usbDevice, not from camera.
     */
    public static boolean setPreviewConfigMjpegThenYuyv(@Nullable UVCCamera camera, @NonNull String appName,
                                                        int width, int height,
                                                        int min_fps, int max_fps, float bandwidth,
                                                        @NonNull String phase, @Nullable String detailPrefix) {
        int usbLinkSpeed = usbLinkSpeedMbps(usbDevice);
        boolean isUsbSuperSpeed = usbLinkSpeed >= 5000;

        // USB3(SuperSpeed+): YUYV 우선, USB2(480Mbps): MJPEG 우선
        int[] formats = isUsbSuperSpeed
                ? new int[]{UVCCamera.FRAME_FORMAT_YUYV, UVCCamera.FRAME_FORMAT_MJPEG}
                : new int[]{UVCCamera.FRAME_FORMAT_MJPEG, UVCCamera.FRAME_FORMAT_YUYV};

        log(Log.INFO, TAG, "setPreviewConfig: usbLinkSpeed=" + usbLinkSpeed + "Mbps, 우선 포맷=" + (isUsbSuperSpeed ? "YUYV" : "MJPEG"));

        for (int n = 0; n < formats.length; n++) {
            int format = formats[n];
            // Each attempt's detail is the prefix plus the candidate number and format, for
            // example p,candidate=2,format=YUYV; a null prefix prints as null.
            String detail = detailPrefix + ",candidate=" + (n + 1) + ",format=" + formatFrameFormat(format);
            if (setPreviewConfig(camera, appName, width, height, min_fps, max_fps, format, bandwidth, phase, detail)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes to logcat and adds the same text as a Crashlytics breadcrumb.
     */
    public static void log(int level, String TAG, String message) {
        Log.println(level, TAG, message);
        FirebaseCrashlytics.getInstance().log(TAG + " - " + message);
    }

    /**
     * Same as the overload above, with the stack trace appended after a newline.
     */
    public static void log(int level, String TAG, String message, Exception ex) {
        String msg = message + "\n" + Log.getStackTraceString(ex);
        Log.println(level, TAG, msg);
        FirebaseCrashlytics.getInstance().log(TAG + " - " + msg);
    }

    /**
     * Sends a non-fatal report to Crashlytics and logs it; the uncaught-exception handler calls it
     * before exiting.
     */
    public static void recordException(Throwable ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
        Log.e(TAG, ex.toString(), ex);
    }

    /**
     * From Android O_MR1 the activity methods are used; older versions set the equivalent window
     * flags.
     */
    public static void enableShowWhenLocked(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        } else {
            //noinspection deprecation
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Starts RegistrationService in the foreground. If the app is not exempt from battery
     * optimisation, it then opens the system request as a new task, since context may be the
     * application rather than an activity. The request is shown again on each call while the
     * exemption is missing.
     */
    public static void startRegistration(Context context) {
        context.startForegroundService(new Intent(context, RegistrationService.class));
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String packageName = context.getPackageName();
        boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
        if (!isIgnoringBatteryOptimizations) {  // if system does not allow app to run in the background
            context.startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) //ask permission to run in background
                    .setData(Uri.parse("package:" + packageName)) //choose myApp
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Stops the service only if an instance is running; otherwise nothing happens.
     */
    public static void stopRegistration() {
        if (RegistrationService.self != null) {
            RegistrationService.self.stopSelf();
        }
    }

    /**
     * Writes asynchronously; a changed tracked key also reaches onSharedPreferenceChanged and
     * updates its static field.
     */
    public static void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * Reads a JSON object stored as a string under the watcher key; a missing key gives {} and an
     * unparseable value gives a new empty object.
     */
    public static JSONObject get_watcher(String watcher) {
        try {
            JSONObject jo = new JSONObject(sp.getString(watcher, "{}"));
            Log.e(TAG, "get_watcher: " + watcher + " = " + jo);
            return jo;
        } catch (JSONException e) {
            Log.e(TAG, watcher, e);
            return new JSONObject();
        }
    }

    /**
     * When the TrustAnyTrustManager resource is true, the context gets no key managers and the
     * logging trust manager. Otherwise it loads user.p12 from assets with the password resource,
     * logs each entry, keeps the private key with its certificate, and builds key and trust
     * managers from that keystore. An IOException is logged and leaves sslContext unchanged; other
     * exceptions go to the caller.
     */
    private static void initSslContext() throws Exception {
        try {
            if (Boolean.parseBoolean(self.getString(R.string.TrustAnyTrustManager))) {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new TrustAnyTrustManager()}, null);
                return;
            }
            InputStream clientKeyStoreStream = self.getResources().getAssets().open("user.p12");
            String passwd = self.getString(R.string.certificate_password);
            KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
            clientKeyStore.load(clientKeyStoreStream, passwd.toCharArray());
            clientKeyStoreStream.close();

            Enumeration<String> es = clientKeyStore.aliases();
            while (es.hasMoreElements()) {
                String alias = es.nextElement();

                X509Certificate certificate = (X509Certificate) clientKeyStore.getCertificate(alias);
                Log.i(TAG, String.format("%s, %s, Subject: %s, Issuer: %s", certificate.getType(),
                        certificate.getSigAlgName(), certificate.getSubjectX500Principal(), certificate.getIssuerX500Principal()));
                Log.i(TAG, String.format("Validity: [From: %s, To: %s]", certificate.getNotBefore(), certificate.getNotAfter()));

                Key key = clientKeyStore.getKey(alias, passwd.toCharArray());
                Log.i(TAG, key.getAlgorithm() + ", " + key.getFormat());
                // if alias refers to a private key
                if (key instanceof PrivateKey) {
                    privateKey = (PrivateKey) key;
                    certificates = new X509Certificate[1];
                    certificates[0] = certificate;
                }
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientKeyStore, passwd.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The client keystore also serves as the trust store, so peer certificates are checked
            // against its entries.
            tmf.init(clientKeyStore);

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (IOException ex) {
            Log.i(TAG, ex.toString());
        }
    }
}
