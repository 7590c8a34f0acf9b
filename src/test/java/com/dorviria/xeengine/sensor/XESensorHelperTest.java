/*
 * Before each test, adds accelerometer, gyroscope and rotation-vector sensors to the shadow
 * SensorManager and builds an XE3DEngine. After each test, resets the static XESensorHelper so no
 * listener or flag carries over. Tests send sensor events and read the acceleration and
 * orientation that XEngineStandIn records. They check that acceleration follows the display
 * rotation and that the compass orientation comes from the rotation vector blended with integrated
 * gyroscope rates, with z flipped. They also check that pause and resume register only enabled
 * sensors, and they cover the connection type and the device model string.
 */
package com.dorviria.xeengine.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;
import android.view.WindowManager;

import com.dorviria.stubs.engine.XEngineStandIn;
import com.dorviria.xeengine.XE3DEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class XESensorHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor gyroscope;
    private Sensor rotationVector;

    @Before
    public void setUp() {
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        sensors.addSensor(rotationVector);
        // The engine is built only for the effects of its constructor; the reference is not kept.
        new XE3DEngine(context, "sensors");
    }

    @After
    public void release() {
        // Pausing, disabling both features and releasing leaves the static helper with nothing
        // registered for the next test.
        XESensorHelper.onPause();
        XESensorHelper.enableAccelerometer(false);
        XESensorHelper.enebaleCompassEnabled(false);
        XESensorHelper.release();
    }

    /**
     * Timestamps are in nanoseconds, as SensorEvent uses them; the event goes to every listener
     * registered for the sensor.
     */
    private void send(Sensor sensor, long timestamp, float... values) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).build());
    }

    @Test
    public void accelerometerFollowsTheDisplayRotation() {
        XESensorHelper.enableAccelerometer(true);
        send(accelerometer, 1, 1, 2, 3);
        assertArrayEquals(new float[]{1, 2, 3}, XEngineStandIn.acceleration, 0f);

        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        send(accelerometer, 2, 1, 2, 3);
        // At 180 degrees, x and y change sign and z is unchanged: (1, 2, 3) becomes (-1, -2, 3).
        assertArrayEquals(new float[]{-1, -2, 3}, XEngineStandIn.acceleration, 0f);
    }

    @Test
    public void compassSendsTheFusedOrientationWithZFlipped() {
        XESensorHelper.enebaleCompassEnabled(true);
        send(rotationVector, 1, 0, 0, 0);
        // A zero rotation vector is no rotation, which gives the identity quaternion with w first.
        assertArrayEquals(new float[]{1, 0, 0, 0}, XEngineStandIn.orientation, 1e-6f);

        // A quarter turn about z over half a second of gyroscope.
        send(gyroscope, 1_000_000_000L, 0, 0, 0);
        // The first gyroscope event at 1.0 s only sets the time base. At 1.5 s, a z rate of pi
        // rad/s over 0.5 s gives pi/2. A turn of pi/2 about z is the quaternion (cos pi/4, 0, 0,
        // sin pi/4) = (sqrt 0.5, 0, 0, sqrt 0.5), and the z term arrives negated.
        send(gyroscope, 1_500_000_000L, 0, 0, (float) Math.PI);
        float half = (float) Math.sqrt(0.5);
        assertArrayEquals(new float[]{half, 0, 0, -half}, XEngineStandIn.orientation, 1e-5f);

        // While the gyroscope runs, a rotation vector only pulls the orientation a little.
        send(rotationVector, 2, 0, 0, 0);
        // w moves from about 0.707 toward the rotation vector's 1 but stays below 0.75.
        assertTrue(XEngineStandIn.orientation[0] < 0.75f);
        assertTrue(XEngineStandIn.orientation[0] > half);
    }

    @Test
    public void pauseUnregistersAndResumeRegistersTheEnabledSensors() {
        XESensorHelper.enableAccelerometer(true);
        XESensorHelper.enebaleCompassEnabled(true);
        // Each enabled feature registers one listener.
        assertEquals(2, sensors.getListeners().size());

        XESensorHelper.onPause();
        assertTrue(sensors.getListeners().isEmpty());

        XESensorHelper.enebaleCompassEnabled(false);
        XESensorHelper.onResume();
        // Disabling the compass while paused means resume registers only the accelerometer's
        // listener.
        assertEquals(1, sensors.getListeners().size());
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), accelerometer));
        assertFalse(sensors.hasListener(sensors.getListeners().get(0), gyroscope));
    }

    @Test
    public void connectedTypeAndDeviceModel() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi maps to NETWORK_TYPE_WIFI, mobile to NETWORK_TYPE_CALLULAR, and no active network
        // to NETWORK_TYPE_UNCONNECTED.
        assertEquals(XESensorHelper.NETWORK_TYPE_WIFI, XESensorHelper.getConnectedType());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(XESensorHelper.NETWORK_TYPE_CALLULAR, XESensorHelper.getConnectedType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(XESensorHelper.NETWORK_TYPE_UNCONNECTED, XESensorHelper.getConnectedType());

        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        // The manufacturer and the model are joined with "$$".
        assertEquals("Acme$$X1", XESensorHelper.getDeviceModel());
    }
}
