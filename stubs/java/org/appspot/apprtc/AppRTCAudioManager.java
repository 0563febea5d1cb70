// Stand-in for the AppRTC demo's AppRTCAudioManager: only the members this app calls. start()
// puts android.media.AudioManager into communication mode, with the speakerphone on unless a
// wired or USB headset is plugged in; stop() restores the earlier mode and speakerphone state.
// There is no Bluetooth SCO handling, so awaitReady reports bluetooth false at once.
package org.appspot.apprtc;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

public final class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    public interface ReadyCallback {
        void onReady(boolean bluetooth);
    }

    private final AudioManager audioManager;
    private boolean running;
    private int savedMode;
    private boolean savedSpeakerphone;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    @SuppressWarnings("deprecation")
    public void start(AudioManagerEvents events) {
        if (running) {
            return;
        }
        running = true;
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        boolean headset = hasHeadset();
        audioManager.setSpeakerphoneOn(!headset);
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (headset) {
            available.add(AudioDevice.WIRED_HEADSET);
        }
        events.onAudioDeviceChanged(headset ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE, available);
    }

    public void awaitReady(ReadyCallback callback) {
        callback.onReady(false);
    }

    @SuppressWarnings("deprecation")
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
    }

    private boolean hasHeadset() {
        for (AudioDeviceInfo d : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (d.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
