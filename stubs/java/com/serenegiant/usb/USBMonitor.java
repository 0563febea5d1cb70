// Stand-in for libuvccamera's USBMonitor: only the members this app calls. It watches USB attach
// and detach broadcasts, asks UsbManager for device permission through a PendingIntent broadcast,
// and hands the listener a UsbControlBlock (the device and its opened connection) on connect.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
    private static final String TAG = "USBMonitor";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        // createNew is true when ctrlBlock was made for this call.
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    // An opened device. The connection is null when UsbManager could not open it.
    public static final class UsbControlBlock {
        private final USBMonitor monitor;
        private final UsbDevice device;
        private UsbDeviceConnection connection;

        UsbControlBlock(USBMonitor monitor, UsbDevice device, UsbDeviceConnection connection) {
            this.monitor = monitor;
            this.device = device;
            this.connection = connection;
        }

        public synchronized void close() {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            monitor.forget(this);
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final String permissionAction;
    // Open control blocks by device name; a device with one counts as connected.
    private final Map<String, UsbControlBlock> blocks = new HashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("deprecation")
        public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (permissionAction.equals(action)) {
                if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block = device == null ? null : take(device.getDeviceName());
                if (block != null) {
                    listener.onDisconnect(device, block);
                    block.close();
                }
                listener.onDettach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.permissionAction = context.getPackageName() + ".USB_PERMISSION";
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The permission broadcast comes from this app's own PendingIntent, and attach/detach
        // come from the system, so the receiver need not be exported.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        registered = true;
    }

    // Unregisters the receiver and closes every open control block.
    public void destroy() {
        synchronized (this) {
            if (registered) {
                context.unregisterReceiver(receiver);
                registered = false;
            }
        }
        List<UsbControlBlock> open;
        synchronized (blocks) {
            open = new ArrayList<>(blocks.values());
        }
        for (UsbControlBlock b : open) {
            b.close();
        }
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    public boolean hasPermission(UsbDevice device) {
        return device != null && usbManager.hasPermission(device);
    }

    // Returns true when the request failed. With permission already held, onConnect runs before
    // this returns; otherwise the answer comes later as onConnect or onCancel.
    public boolean requestPermission(UsbDevice device) {
        if (device == null) {
            return true;
        }
        if (usbManager.hasPermission(device)) {
            connect(device);
            return false;
        }
        // Mutable, because UsbManager adds the device and the granted flag to the Intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        try {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    new Intent(permissionAction).setPackage(context.getPackageName()), flags);
            usbManager.requestPermission(device, pi);
            return false;
        } catch (Exception e) {
            Log.w(TAG, "requestPermission: " + e);
            return true;
        }
    }

    private void connect(UsbDevice device) {
        UsbControlBlock block = new UsbControlBlock(this, device, usbManager.openDevice(device));
        synchronized (blocks) {
            blocks.put(device.getDeviceName(), block);
        }
        listener.onConnect(device, block, true);
    }

    private UsbControlBlock take(String deviceName) {
        synchronized (blocks) {
            return blocks.remove(deviceName);
        }
    }

    private void forget(UsbControlBlock block) {
        synchronized (blocks) {
            blocks.remove(block.device.getDeviceName(), block);
        }
    }
}
