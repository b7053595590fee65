/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

/**
 * Something whose changes {@link Observer}s are told of. The stand-in has no event thread: the
 * flag asking for updates on it is ignored.
 */
public interface Observable<T> {

	void addObserver(Observer<T> observer, boolean onEDT);

	void addObserverAsFirst(Observer<T> observer, boolean onEDT);

	void removeObserver(Observer<T> observer);
 * Tells its {@link Observer}s of its changes.
 */
public interface Observable<A> {

	void addObserver(Observer<A> observer, boolean onEDT);

	void removeObserver(Observer<A> observer);
}
