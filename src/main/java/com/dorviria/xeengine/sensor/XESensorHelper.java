/*
 * Static facade over one lazily created XEAccelerometer built from XE3DEngine.context(). It
 * remembers the accelerometer and compass flags so that onResume can restore what onPause turned
 * off. It also reports the network type and device details. The context must be set before the
 * first sensor call, or a NullPointerException is thrown.
 */
package com.dorviria.xeengine.sensor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dorviria.xeengine.XE3DEngine;

public final class XESensorHelper {

	/**
	 * Values returned by getConnectedType; any network type other than mobile or wifi maps to 0.
	 */
	public static final int NETWORK_TYPE_UNCONNECTED = 0;
	public static final int NETWORK_TYPE_CALLULAR = 1;
	public static final int NETWORK_TYPE_WIFI = 2;

	public static void onPause() {
		getAccelerometer().disable();
	}

	/**
	 * Reapplies the remembered flags. Both default to false, so before any enable call this
	 * unregisters both sources.
	 */
	public static void onResume() {
		getAccelerometer().enableAccelerometer(sAccelerometerEnabled);

		getAccelerometer().enableCompass(sCompassEnabled);
	}

	/**
	 * The next sensor call after this creates a new XEAccelerometer. If none exists yet, one is
	 * built first only to be released.
	 */
	public static void release() {
		getAccelerometer().release();

		sAccelerometer = null;
	}

	public static void enableAccelerometer(boolean enabled) {
		sAccelerometerEnabled = enabled;

		getAccelerometer().enableAccelerometer(sAccelerometerEnabled);
	}

	/**
	 * Stores the flag so onResume can restore it.
	 */
	public static void enebaleCompassEnabled(boolean enabled) {
		sCompassEnabled = enabled;

		getAccelerometer().enableCompass(sCompassEnabled);
	}

	public static void setAccelerometerInterval(float interval) {
		getAccelerometer().setAccelerometerInterval(interval);
	}

	public static void setCompassInterval(float interval) {
		getAccelerometer().setCompassInterval(interval);
	}

	/**
	 * Returns 0 when there is no context, no ConnectivityManager, or no active network. It also
	 * returns 0 when the network is not connected or not available.
	 */
	public static int getConnectedType() {
		if (XE3DEngine.context() != null) {
			ConnectivityManager cm = (ConnectivityManager) XE3DEngine.context().getSystemService(Context.CONNECTIVITY_SERVICE);
			if( cm == null ) return NETWORK_TYPE_UNCONNECTED;
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if(networkInfo == null || !networkInfo.isConnected()) return NETWORK_TYPE_UNCONNECTED;
			if (networkInfo.isAvailable()) {
				switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE: // 3/4G网络
					return NETWORK_TYPE_CALLULAR;
				case ConnectivityManager.TYPE_WIFI: // wifi网络
					return NETWORK_TYPE_WIFI;
				default:
					return NETWORK_TYPE_UNCONNECTED;
				}
			}
		}

		return NETWORK_TYPE_UNCONNECTED;
	}

	/**
	 * 获取手机型号
	 */
	public static String getDeviceModel() {
		// The "$$" separator lets readers split manufacturer from model.
		return Build.MANUFACTURER + "$$" + Build.MODEL;
	}

	/**
	 * 获取系统版本 ,如:14, 15
	 */
	public static String getDeviceSystemVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * Produces one line in the form "[Platform] Android [BRAND] b [Model] m [System Version] n".
	 */
	public static String getDeviceInfo() {
		StringBuilder builder = new StringBuilder();

		builder.append("[Platform] ").append("Android");
		builder.append(" [BRAND] ").append(Build.BRAND);
		builder.append(" [Model] ").append(Build.MODEL);
		builder.append(" [System Version] ").append(Build.VERSION.SDK_INT);

		return builder.toString();
	}
	
	public static int getAvailableProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Only drops the reference; unlike release, it does not call release on the accelerometer.
	 */
	public static void Release() {
		sAccelerometer = null;
	}

	private static XEAccelerometer sAccelerometer;
	/**
	 * The flags survive onPause, so onResume can reapply them.
	 */
	private static boolean sAccelerometerEnabled;

	private static boolean sCompassEnabled;

	/**
	 * Every public sensor method goes through here. The first use throws when XE3DEngine.context()
	 * is null.
	 */
	private static XEAccelerometer getAccelerometer() {
		if (sAccelerometer == null) {
			// make sure init has been called
			if (XE3DEngine.context() == null) {
				throw new NullPointerException("The Context is null");
			}

			sAccelerometer = new XEAccelerometer(XE3DEngine.context());
		}

		return sAccelerometer;
	}
}
