/*
 * Generic callback that receives a value from an observable.
 */
package com.dorviria.renderrecorder.interfaces;

public interface IObserver<Type> {

	void onCall(Type type);
}
