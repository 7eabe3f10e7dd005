package tv.tok.conference.janus.proximity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor during a call and runs the given callback each time the reading
 * turns from near to far or back. create returns null on devices without a proximity sensor.
 */
public class ProximitySensorManager implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final Runnable onStateChange;
    private boolean near = false;
    private boolean started = false;

    public static ProximitySensorManager create(Context context, Runnable onStateChange) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        return sensor != null ? new ProximitySensorManager(sensorManager, sensor, onStateChange) : null;
    }

    private ProximitySensorManager(SensorManager sensorManager, Sensor proximitySensor, Runnable onStateChange) {
        this.sensorManager = sensorManager;
        this.proximitySensor = proximitySensor;
        this.onStateChange = onStateChange;
    }

    public void start() {
        if (!started) {
            started = sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (started) {
            sensorManager.unregisterListener(this, proximitySensor);
            started = false;
        }
    }

    public boolean isNear() {
        return near;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Most sensors report only 0 (near) or their maximum range (far).
        boolean nowNear = event.values[0] < proximitySensor.getMaximumRange();
        if (nowNear != near) {
            near = nowNear;
            if (onStateChange != null) {
                onStateChange.run();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
