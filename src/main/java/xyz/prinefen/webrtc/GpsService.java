/*
 * Runs a foreground service that turns fixes from the platform location manager into outgoing
 * position messages. The static self reference, set in onCreate and cleared in onDestroy, lets the
 * static start/stop helpers reach the running instance. Each fix is stored in loc, counted in n,
 * shown in the ongoing notification and passed to sendLocation. sendLocation gives a JSON message
 * to the web consumer if one is set, otherwise to the screen consumer, and otherwise, only when
 * always is set, sends an HTTPS GET on a background executor. A receiver for location-mode changes
 * starts or stops updates and reports when location is off.
 */
package xyz.prinefen.webrtc;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class GpsService extends Service implements LocationListener {
    private static final String TAG = GpsService.class.getSimpleName();
    /**
     * Serves as both the foreground notification id and the id for later updates, so both refer to
     * the same notification.
     */
    private static final int id = 608;
    private LocationManager locationManager;
    private NotificationCompat.Builder builder;
    private Location loc;
    public boolean enabled=false;
    private int n=0; // location change count counter
    private ExecutorService executorService;
    private BroadcastReceiver gpsReceiver;

    /**
     * Returns null while the service is not running and before the first fix.
     */
    public static Location location() {return self == null ? null : self.loc;}
    public static void start(Context context) {
        // When the configured send type is the none value, this neither starts the service nor
        // sends anything.
        if(MyApp.gps_send_type.equals(context.getString(R.string.gps_send_type_none_value))) return;
        // A running instance sends its current location at once. Otherwise the service is started,
        // and onCreate sets self.
        if(self != null) self.sendLocation(); else context.startService(new Intent(context, GpsService.class));
    }
    public static void stop() {
        if(self == null) return;
        // Sends one last update before stopping. When always is set, the service keeps running.
        self.sendLocation();
        if(!always) self.stopSelf();
    }
    /**
     * When set, stop leaves the service running, and sendLocation uses the HTTPS upload when
     * neither consumer is set.
     */
    public static boolean always=false;

    public static GpsService self;
    /**
     * sendLocation copies each of these into a local first, so a consumer cannot turn null between
     * the check and the call.
     */
    public static volatile Consumer<JSONObject> web, screen;

    @Override
    public IBinder onBind(Intent intent) {throw new UnsupportedOperationException("Not yet implemented");}
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        self = this;
        gpsReceiver = new GPSReceiver();
        ContextCompat.registerReceiver(this, gpsReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        n=0;
        // Updates are requested only if location is on now. Otherwise GPSReceiver requests them
        // once the mode is turned on.
        enabled = LocationManagerCompat.isLocationEnabled(locationManager);
        if(enabled) {
            requestLocationUpdates();
        }
        startForeground();
        // Runs the HTTPS uploads of the always branch off the calling thread, creating threads as
        // needed.
        executorService = Executors.newCachedThreadPool();
    }
    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
        super.onDestroy();
        self = null;
        // Clearing self and loc makes location() return null and makes start() launch a new
        // instance afterwards.
        loc = null;

        // Undoes what onCreate set up: location updates, the executor and the mode-change
        // receiver.
        locationManager.removeUpdates(this);
        if(executorService != null) executorService.shutdown();
        unregisterReceiver(gpsReceiver);
    }
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: "+n+", "+location);
        try {
            // n counts fixes since onCreate. The log line above still shows the count from before
            // this fix.
            n++;
            loc = location;
            notify(loc);
            sendLocation();
        }
        catch (Exception e) {
            // A failure while notifying or sending is only logged, so later callbacks still
            // arrive.
            Log.e(TAG,location.toString(), e);
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onProviderDisabled(String provider) {}
    private class GPSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the mode on each broadcast, so enabled follows the system setting that
            // sendLocation reports.
            enabled = LocationManagerCompat.isLocationEnabled(locationManager);
            Log.i(TAG, "onReceive: "+intent+", "+enabled);
            if(!enabled) { // if gps is turned off in user settings, sendLocation only once and remove this listener
                // With enabled now false, sendLocation passes its early check even without a fix
                // and reports only the disabled state. Updates are removed after that.
                sendLocation();
                locationManager.removeUpdates(GpsService.this);
            }
            else { // enabled from disabled
                requestLocationUpdates();
            }
        }
    }
    private void requestLocationUpdates() {
        // Both fine and coarse permission must be granted. If either is missing, nothing is
        // requested and nothing is logged.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // From Android 12 the fused provider is used alone. Older versions register each enabled
        // provider among network and GPS. Every request asks for updates no more often than 3000
        // ms and 10 m of movement.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 3000, 10, this);
        else {
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, this);
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, this);
        }
        Log.i(TAG, "requestLocationUpdates: " + locationManager+", "+this);
    }
    public void sendLocation() {
        // Returns early only when location is on but no fix has arrived yet. When location is off,
        // loc is never dereferenced below.
        if(loc == null && enabled) return;
        Consumer<JSONObject> _web = web;
        Consumer<JSONObject> _screen = screen;
										
        // Consumers are tried in the order web, screen, then HTTPS upload, and only one of them
        // handles each call.
        if (_web != null) {
            try {
                JSONObject m = new JSONObject()
                        .put("cmd", "gps")
                        .put("enabled", enabled);
                if (enabled) {
                    // Accuracy is kept to one decimal: 12.34 m becomes Math.round(123.4) = 123,
                    // then 12.3.
                    m.put("la", loc.getLatitude())
                     .put("lo", loc.getLongitude())
                     .put("s", loc.getSpeed())
                     .put("h", loc.getBearing())
                     .put("ac", Math.round(loc.getAccuracy() * 10) / 10.0);
				}
				_web.accept(m);
			}
			catch(Exception ex) {
				Log.e(TAG, "web", ex);
			}
        }
        else if (_web == null && _screen != null) {
            try {
                JSONObject m = new JSONObject()
                    .put("cmd", "gps")
                    .put("id", MyApp.phone);
                if (enabled) {
                    JSONObject data = new JSONObject()
                        .put("la", loc.getLatitude())
                        .put("lo", loc.getLongitude());
                    data.put("s", loc.getSpeed())
                        .put("h", loc.getBearing())
                        .put("ac", Math.round(loc.getAccuracy() * 10) / 10.0);
                    // The screen message nests coordinates under data and adds the provider and
                    // fix count. When location is disabled, data holds only enabled=false.
                    m.put("data", data)
                        .put("provider", loc.getProvider())
                        .put("n", n);
                }
                else {
                    m.put("data", new JSONObject().put("enabled", false));
                }
                _screen.accept(m);
			}
			catch(Exception ex) {
				Log.e(TAG, "screen", ex);
			}
        }
        else if(always) {
            // The task reads loc, n and enabled when it runs, not when it is submitted, so a newer
            // fix may be the one sent.
            executorService.submit(() -> {
                // Locale.ROOT keeps '.' as the decimal separator whatever the device locale is.
                // Accuracy is printed with one decimal.
                String s = enabled ? String.format(Locale.ROOT,
                        "la=%s&lo=%s&s=%s&h=%s&ac=%.1f&provider=%s&n=%d",
                        loc.getLatitude(), loc.getLongitude(), loc.getSpeed(), loc.getBearing(), loc.getAccuracy(),
                        loc.getProvider(), n) : "enabled=false";

                // A non-empty web.pw preference takes precedence over MyApp.pw.
                String webPw = MyApp.sp.getString("web.pw", "");
                String url = String.format("https://%s/api/gps?id=%s&pw=%s&%s",
                        MyApp.host, queryValue(String.valueOf(MyApp.phone)),
                        queryValue(String.valueOf(webPw.isEmpty() ? MyApp.pw : webPw)),  s);
                try {
                    HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
                    if(MyApp.sslContext != null) con.setSSLSocketFactory(MyApp.sslContext.getSocketFactory());
                    // The pw value is masked before the URL is logged, and the catch below applies
                    // the same mask.
                    Log.d(TAG, url.replaceAll("pw=[^&]*", "pw=***") +", " + con.getResponseCode() + ", " + con.getResponseMessage());
                    if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        // A 4096-byte buffer is used when no content length is given. Only one
                        // read is made, so the log shows whatever that read returned.
                        byte[] bytes = new byte[con.getContentLength() < 0 ? 4096 : con.getContentLength()];
                        int len = con.getErrorStream().read(bytes);
                        Log.e(TAG, "content-length: " + len + ", " + new String(bytes, 0, Math.max(len, 0)));
                    }
                    con.disconnect();
                } catch (Exception ex) {
                    Log.e(TAG, url.replaceAll("pw=[^&]*", "pw=***"), ex);
                }
            });
        }
    }
    private static String queryValue(String v) {
        // Every Java platform must support UTF-8, so the checked exception is only rethrown
        // unchecked.
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    private void startForeground() {
        builder = new NotificationCompat.Builder(this, TAG)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOnlyAlertOnce(true);
        builder.setSmallIcon(android.R.drawable.ic_menu_mylocation);
        builder.setContentTitle(getString(R.string.gps_send_notify_title));

        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
        try {
            // On Android 10 and later, the foreground type covers all types declared in the
            // manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(GpsService.id, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
            else startForeground(GpsService.id, builder.build());
        }
        catch(SecurityException | IllegalStateException ex) {
            // If the platform refuses the foreground start, the failure is logged and the service
            // keeps running without foreground status.
            MyApp.log(Log.WARN, TAG, "startForeground failed: "+ex);
        }
    }
    private void notify(Location l) {
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        builder.setWhen(System.currentTimeMillis());
        // Shows the fix count, latitude and longitude in the device's format locale, unlike the
        // Locale.ROOT upload string.
        builder.setContentText(String.format(Locale.getDefault(Locale.Category.FORMAT),  "%d: %f, %f", n, l.getLatitude(), l.getLongitude()));
        // Reusing the id replaces the foreground notification instead of adding a second one.
        nm.notify(id, builder.build());
    }
}
