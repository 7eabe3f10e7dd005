/*
 * Vibrates the device in a short two-pulse pattern unless the ringer is silent. Calls made within
 * one second of the last accepted call are dropped.
 */
package tv.tok.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;

public class VibrationUtils {

    private static final Object vibrateLock = new Object();
    private static long lastVibrateTime = 0;
    
    /**
     * The pattern alternates wait and vibrate times: start at once, vibrate 200 ms, pause 100 ms,
     * then vibrate 300 ms.
     */
    private static final long[] vibratePattern = new long[] { 0, 200, 100, 300 };
    
    public static void vibrateUnlessSilent(Context aContext) {

        synchronized (vibrateLock) {
            long aCurrentTime = SystemClock.elapsedRealtime();
            if (aCurrentTime - lastVibrateTime < 1000) {
                // don't shake multiple times in a small time interval
                return;
            }
            // The time is recorded before the ringer check, so a call made while silent still
            // starts a new one-second window.
            lastVibrateTime = aCurrentTime;
        }
        
        AudioManager aAudioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        if (aAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator aVibrator = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE);
            aVibrator.vibrate(vibratePattern, -1);
        }
        
    }
    
}
