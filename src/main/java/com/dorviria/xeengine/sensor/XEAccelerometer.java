/*
 * Turns Android sensor readings into engine sensor events sent through
 * XEGlobalEventDispater.dispatchSensorEvent. Accelerometer values are remapped for the screen
 * orientation and display rotation before dispatch. Gyroscope and rotation-vector events go
 * through an inner listener into a static ImprovedOrientationSensorProvider, and the fused
 * quaternion is dispatched. Callers enable each source separately. disable unregisters both
 * sources, and release drops every reference, including the provider shared by all instances.
 */
package com.dorviria.xeengine.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.dorviria.xeengine.xnative.XEGlobalEventDispater;

public final class XEAccelerometer implements SensorEventListener {
	private static final String TAG = "jni_xeengine";
	/**
	 * Every registration uses this rate except setAccelerometerInterval, which passes its own
	 * period.
	 */
	private static final int SENSOR_DELAY_DEFAULT = SensorManager.SENSOR_DELAY_UI;

	private Context mContext;
	private SensorManager mSensorManager;

	private Sensor mAccelerometer;

	/**
	 * Rotation of the default display, read once at construction through getOrientation. It stays
	 * 0 when no WindowManager is available.
	 */
	private int mNaturalOrientation;

	public XEAccelerometer(Context context) {
		mContext = context.getApplicationContext();
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		// Without a SensorManager, all sensors stay null. enableCompass then registers nothing,
		// and the other methods check the manager themselves.
		if (mSensorManager != null) {
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			
			// The provider is static, so constructing another instance replaces it for every
			// QuaternionSensorEventListener.
			provider = new ImprovedOrientationSensorProvider(mSensorManager);

			// getDefaultSensor yields null when the device lacks the sensor; enableCompass skips
			// null sensors.
			sensorGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			sensorRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		}

		WindowManager windowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			mNaturalOrientation = windowManager.getDefaultDisplay()
					.getOrientation();
		}
	}

	/**
	 * Only the accelerometer is touched here. The call does nothing when there is no
	 * SensorManager.
	 */
	public void enableAccelerometer(boolean enable) {
		if (enable) {
			if(mSensorManager != null)
				mSensorManager.registerListener(this, mAccelerometer, SENSOR_DELAY_DEFAULT);
		} else {
			if(mSensorManager != null)
				mSensorManager.unregisterListener(this, mAccelerometer);
		}
	}
	
	private static ImprovedOrientationSensorProvider provider;
	private QuaternionSensorEventListener sensorEventListener;
	private Sensor sensorGyroscope;
	private Sensor sensorRotationVector;
	
	/**
	 * The listener is created lazily and reused, so disabling later unregisters the same object
	 * that enabling registered.
	 */
	public void enableCompass(boolean enable) {
		if (enable) {
			if (sensorEventListener == null) {
				sensorEventListener = new QuaternionSensorEventListener();
			}
			if (sensorGyroscope != null) {
				mSensorManager.registerListener(sensorEventListener, sensorGyroscope, SENSOR_DELAY_DEFAULT);
			}
			if (sensorRotationVector != null) {
				mSensorManager.registerListener(sensorEventListener, sensorRotationVector, SENSOR_DELAY_DEFAULT);
			}
		} else {
			if(mSensorManager != null) {
				mSensorManager.unregisterListener(sensorEventListener, sensorGyroscope);
				mSensorManager.unregisterListener(sensorEventListener, sensorRotationVector);
			}
		}
	}

	/**
	 * The interval is in seconds and converted to microseconds for the sampling period, so 0.02
	 * becomes 20000.
	 */
	public void setAccelerometerInterval(float interval) {
		mSensorManager.registerListener(this, mAccelerometer, (int) (interval * 1000000));
	}

	/**
	 * Has no effect, so compass sampling stays at SENSOR_DELAY_UI.
	 */
	public void setCompassInterval(float interval) {
	}

	public void disable() {
		if( mSensorManager != null) {
			// Removes this listener from every sensor it was registered for.
			mSensorManager.unregisterListener(this);
			
			if (sensorEventListener != null) {
				mSensorManager.unregisterListener(sensorEventListener, sensorGyroscope);
				mSensorManager.unregisterListener(sensorEventListener, sensorRotationVector);
				// Clearing the listener makes the next enableCompass build a fresh one.
				sensorEventListener = null;
			}
		}
	}

	@Override
	@SuppressLint("WrongConstant")
	public void onSensorChanged(SensorEvent event) {
		// Only accelerometer events are handled; other sensor types are ignored.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			int screenOrientation = mContext.getResources().getConfiguration().orientation;

			// When the display's construction-time rotation was not 0, the axes are swapped. In
			// landscape (x, y) becomes (-y, x), so (1, 2) gives (-2, 1). In portrait it becomes
			// (y, -x), so (1, 2) gives (2, -1).
			if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE
					&& mNaturalOrientation != Surface.ROTATION_0) {
				float tmp = x;
				x = -y;
				y = tmp;
			} else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT
					&& mNaturalOrientation != Surface.ROTATION_0) {
				float tmp = x;
				x = y;
				y = -tmp;
			}

			// Rotation is read afresh on every event. At 180 or 270 degrees both axes are negated,
			// so (2, -1) becomes (-2, 1), and z is left unchanged.
			int windowRotation = 0;
			WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			if (windowManager != null) {
				windowRotation = windowManager.getDefaultDisplay().getRotation();
			}
			
			if(windowRotation == Surface.ROTATION_180 ||
					windowRotation == Surface.ROTATION_270) {
				x = -x;
				y = -y;
			}

			// The timestamp is the SensorEvent time in nanoseconds.
			XEGlobalEventDispater.dispatchSensorEvent(x, y, z, event.timestamp);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	
	/**
	 * Listeners are not unregistered here; disable does that. Nulling the static provider also
	 * makes every quaternion listener skip its events.
	 */
	public void release() {
		mContext = null;
		mSensorManager = null;

		mAccelerometer = null;
		
		sensorGyroscope = null;
		sensorRotationVector = null;
		provider = null;
		sensorEventListener = null;
	}

	/**
	 * Inner listener shared by the gyroscope and rotation vector; each event updates the provider
	 * and dispatches its current quaternion.
	 */
	public class QuaternionSensorEventListener implements SensorEventListener {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
		public void onSensorChanged(SensorEvent event) {
			if (provider != null) {
				provider.onSensorChanged(event);
				// A new quaternion is filled by the provider on every event.
				Quaternion q = new Quaternion();
				provider.getQuaternion(q);
				// Sends w, x, y and the negated z as four floats, with no timestamp.
				XEGlobalEventDispater.dispatchSensorEvent(q.getW(), q.getX(), q.getY(), -q.getZ());
			}
		}
	}
	private static native void nativeOnSensorChanged(float x, float y, float z, long timestamp);
}
