/*
 * Handles USB detach broadcasts by passing the detached device to MyApp.removeDevice and then
 * calling ShellCommands.usbChanged. Any other action is only logged, and only when keep_connection
 * is set.
 */
package xyz.prinefen.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Objects;

import xyz.prinefen.webui.ShellCommands;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MyApp.keep_connection) MyApp.log(Log.INFO, TAG, "onReceive: "+intent);
        // Objects.equals keeps a null action from throwing.
        if(Objects.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            Log.i(TAG, "ACTION_USB_DEVICE_DETACHED: "+ MyApp.toString(device));
            MyApp.removeDevice(device);
            ShellCommands.usbChanged();
        }
    }
}
