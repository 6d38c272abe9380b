/*
 * Detects motion by keeping two exponentially decaying averages of each accelerometer axis, one
 * with a 500 ms half-life and one with 100 ms. A change in acceleration pulls the fast average
 * away from the slow one. When their squared distance reaches 0.0625, a distance of 0.25, the
 * listener is called, but only after three seconds without such readings. start registers only if
 * an accelerometer exists. stop clears the averages, so the next event reseeds them.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import net.pridano.android.PlukApplication;

public final class MotionDetector implements SensorEventListener {
	private static final String TAG = PlukApplication.qualify("motion");
	private static final float SLOW_DECAY = toDecayRate(500);
	private static final float FAST_DECAY = toDecayRate(100);

	// Converts a half-life in milliseconds into a decay rate per nanosecond
	private static final float toDecayRate(final float halfLifeMs) {
		// For 500 ms this gives ln 2 / 5e8, about 1.39e-9 per nanosecond.
		return (float) (Math.log(2) / (halfLifeMs * 1000000));
	}

	private final MotionListener listener;
	private final Sensor sensor;
	private final SensorManager sensorManager;
	private float[] fastAverage;
	private long lastMotionTime;
	private long lastTimestamp;
	private float[] slowAverage;

	public MotionDetector(Context context, MotionListener listener) {
		this.listener = listener;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public final void start() {
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public final void stop() {
		sensorManager.unregisterListener(this);
		slowAverage = null;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, final int accuracy) {
		// nop
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if (slowAverage == null) {
			lastTimestamp = lastMotionTime = event.timestamp;
			slowAverage = new float[3];
			fastAverage = new float[3];
			for (int i = 0; i < 3; i++) {
				slowAverage[i] = fastAverage[i] = event.values[i];
			}
		} else {
			// dt is the elapsed time negated, so exp of rate times dt lies in (0, 1]. After 500 ms
			// the slow factor is 0.5 and the fast one 1/32.
			final long dt = lastTimestamp - event.timestamp;
			lastTimestamp = event.timestamp;
			final float slowFactor = (float) Math.exp(SLOW_DECAY * dt);
			final float fastFactor = (float) Math.exp(FAST_DECAY * dt);
			float magnitude = 0f;
			for (int i = 0; i < 3; i++) {
				slowAverage[i] = slowAverage[i] * slowFactor + (1f - slowFactor) * event.values[i];
				fastAverage[i] = fastAverage[i] * fastFactor + (1f - fastFactor) * event.values[i];
				float delta = slowAverage[i] - fastAverage[i];
				magnitude += delta * delta;
			}
			if (magnitude >= 0.0625f) {
				// Report at most once every three seconds
				if (event.timestamp - lastMotionTime >= 3000000000L) {
					listener.onMotion();
				}
				// Updated even when no report is made, so steady motion keeps postponing the next
				// report.
				lastMotionTime = event.timestamp;
			}
		}
	}

}
