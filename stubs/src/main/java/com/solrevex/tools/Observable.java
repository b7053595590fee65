/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

/**
 * Tells its {@link Observer}s of its changes.
 */
public interface Observable<A> {

	void addObserver(Observer<A> observer, boolean onEDT);

	void removeObserver(Observer<A> observer);
}
