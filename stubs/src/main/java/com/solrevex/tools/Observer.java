/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

/**
 * Told of the changes of an {@link Observable}.
 */
public interface Observer<A> {

	void update(Observable<A> observable, A arg);
}
