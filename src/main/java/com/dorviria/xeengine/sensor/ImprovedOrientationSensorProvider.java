package com.dorviria.xeengine.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Device orientation from rotation-vector and gyroscope events. The gyroscope's angular speed is
 * integrated between events, and each rotation vector pulls the result towards the absolute
 * orientation, which keeps the gyroscope's drift out. Without gyroscope events the rotation vector
 * is taken as it is. The caller registers for both sensors and passes their events on.
 */
public class ImprovedOrientationSensorProvider {
	private static final float NS2S = 1.0f / 1000000000.0f;
	/** Share of each rotation vector in the fused orientation once the gyroscope runs. */
	private static final float ROTATION_VECTOR_WEIGHT = 0.02f;

	/** w, x, y, z. */
	private final float[] mOrientation = {1f, 0f, 0f, 0f};
	private boolean mHasRotationVector;
	private long mLastGyroscopeTimestamp;

	public ImprovedOrientationSensorProvider(SensorManager sensorManager) {
	}

	public synchronized void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			float[] measured = new float[4];
			SensorManager.getQuaternionFromVector(measured, event.values);
			if (!mHasRotationVector || mLastGyroscopeTimestamp == 0) {
				System.arraycopy(measured, 0, mOrientation, 0, 4);
				mHasRotationVector = true;
			} else {
				blend(measured, ROTATION_VECTOR_WEIGHT);
			}
		} else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			if (mLastGyroscopeTimestamp != 0) {
				rotate(event.values, (event.timestamp - mLastGyroscopeTimestamp) * NS2S);
			}
			mLastGyroscopeTimestamp = event.timestamp;
		}
	}

	public synchronized void getQuaternion(Quaternion q) {
		q.set(mOrientation[0], mOrientation[1], mOrientation[2], mOrientation[3]);
	}

	/**
	 * Turns the orientation by the angular speed (rad/s about the device's axes) over dt seconds.
	 */
	private void rotate(float[] speed, float dt) {
		float magnitude = (float) Math.sqrt(speed[0] * speed[0] + speed[1] * speed[1] + speed[2] * speed[2]);
		if (magnitude == 0f || dt <= 0f) {
			return;
		}
		float halfAngle = magnitude * dt / 2f;
		float sin = (float) Math.sin(halfAngle) / magnitude;
		float dw = (float) Math.cos(halfAngle);
		float dx = speed[0] * sin;
		float dy = speed[1] * sin;
		float dz = speed[2] * sin;
		float w = mOrientation[0], x = mOrientation[1], y = mOrientation[2], z = mOrientation[3];
		mOrientation[0] = w * dw - x * dx - y * dy - z * dz;
		mOrientation[1] = w * dx + x * dw + y * dz - z * dy;
		mOrientation[2] = w * dy - x * dz + y * dw + z * dx;
		mOrientation[3] = w * dz + x * dy - y * dx + z * dw;
		normalize();
	}

	/**
	 * Moves the orientation by weight towards target along the shorter way.
	 */
	private void blend(float[] target, float weight) {
		float dot = 0f;
		for (int i = 0; i < 4; i++) {
			dot += mOrientation[i] * target[i];
		}
		float sign = dot < 0f ? -1f : 1f;
		for (int i = 0; i < 4; i++) {
			mOrientation[i] = mOrientation[i] * (1f - weight) + sign * target[i] * weight;
		}
		normalize();
	}

	private void normalize() {
		float length = (float) Math.sqrt(mOrientation[0] * mOrientation[0] + mOrientation[1] * mOrientation[1]
				+ mOrientation[2] * mOrientation[2] + mOrientation[3] * mOrientation[3]);
		for (int i = 0; i < 4; i++) {
			mOrientation[i] /= length;
		}
	}
}
