package tv.tok.conference.janus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

/**
 * Routes call audio while a conference runs: start puts the device in communication mode with the
 * speaker phone, or the wired headset when one is plugged in, and stop gives back the mode,
 * speaker and microphone settings found at start. The callback runs whenever the selected device
 * changes.
 */
public class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    private final Context context;
    private final AudioManager audioManager;
    private final Runnable onStateChange;
    private boolean initialized = false;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;
    private boolean wiredHeadset;
    private AudioDevice selectedAudioDevice;
    private BroadcastReceiver headsetReceiver;

    public static AppRTCAudioManager create(Context context, Runnable onStateChange) {
        return new AppRTCAudioManager(context, onStateChange);
    }

    private AppRTCAudioManager(Context context, Runnable onStateChange) {
        this.context = context;
        this.onStateChange = onStateChange;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        if (initialized) {
            return;
        }
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(false);
        }

        wiredHeadset = audioManager.isWiredHeadsetOn();
        setAudioDevice(wiredHeadset ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE);

        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // state 1 means plugged in, 0 unplugged
                wiredHeadset = intent.getIntExtra("state", 0) == 1;
                setAudioDevice(wiredHeadset ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE);
            }
        };
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        initialized = true;
    }

    public void stop() {
        if (!initialized) {
            return;
        }
        context.unregisterReceiver(headsetReceiver);
        headsetReceiver = null;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        selectedAudioDevice = null;
        initialized = false;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    /**
     * The earpiece is only chosen on devices with telephony and never while a wired headset is
     * plugged in; such requests are ignored.
     */
    public void setAudioDevice(AudioDevice device) {
        if (device == AudioDevice.EARPIECE && (wiredHeadset || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))) {
            return;
        }
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device != selectedAudioDevice) {
            selectedAudioDevice = device;
            if (onStateChange != null) {
                onStateChange.run();
            }
        }
    }
}
