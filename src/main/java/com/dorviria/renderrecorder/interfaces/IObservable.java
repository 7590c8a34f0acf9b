/*
 * Generic subject that registers observers and passes a value to them.
 */
package com.dorviria.renderrecorder.interfaces;

public interface IObservable<Type> {

	void addObserver(IObserver<Type> observer);

	void notify(Type type);
}
