/*
 * Counts phone shakes from accelerometer readings and reports the running count to one listener.
 * register() hooks a shared static sensor listener, which turns each reading into a g-force and
 * counts readings above 2 g as shakes. Shakes closer together than 400 ms are ignored, and a gap
 * over 2000 ms restarts the count. All state is static, so there is one detector per process.
 */
package tv.tok.conference;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

class ShakeDetector
{
    public interface ShakeListener
    {
        void onShake(int shakeCount);
    }

    private static final SensorEventListener accelerometerListener = new AccelerometerListener();
    private static SensorManager sensorManager;
    private static ShakeListener listener;

    private static boolean registered = false;
    private static long lastShakeTime;
    private static int shakeCount;

    /**
     * Ignored while already registered, so a second listener does not replace the first until
     * unregister(). On devices without an accelerometer nothing is registered, and registered
     * stays false.
     */
    public static void register(@NonNull Context context, @NonNull ShakeListener listener)
    {
        if (!registered)
        {
            ShakeDetector.listener = listener;

            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null)
            {
                sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
                registered = true;
            }
        }
    }

    public static void unregister()
    {
        if (registered)
        {
            sensorManager.unregisterListener(accelerometerListener);
            registered = false;
        }
    }

    private static class AccelerometerListener implements SensorEventListener
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (ShakeDetector.listener != null)
            {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                float gX = x / SensorManager.GRAVITY_EARTH;
                float gY = y / SensorManager.GRAVITY_EARTH;
                float gZ = z / SensorManager.GRAVITY_EARTH;

                // Gives the acceleration magnitude in g, including gravity; a phone lying flat
                // reads about (0, 0, 9.81), which gives 1.0.
                float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

                if (gForce > 2.0f)
                {
                    final long now = System.currentTimeMillis();
                    // Debounces shakes: with strong readings at 0, 300 and 500 ms, the one at 300
                    // is skipped and the one at 500 reports a count of 2.
                    if (lastShakeTime + 400 <= now)
                    {
                        // A pause longer than 2 s starts a new series. Since lastShakeTime begins
                        // at 0, the first shake ever resets the count and reports 1.
                        if (lastShakeTime + 2000 < now)
                        {
                            shakeCount = 0;
                        }
                        lastShakeTime = now;
                        ++shakeCount;

                        ShakeDetector.listener.onShake(shakeCount);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    }

}
