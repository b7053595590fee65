/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools;

import com.solrevex.tools.ProgressListener;

/** A task run in the background with a progress display. */
public abstract class ProgressThread implements Runnable {

	private final String key;
	private boolean indeterminate;
	private boolean cancelable = true;
	private final ProgressListener progressListener = new ProgressListener() {

		@Override
		public void setTotal(int total) {}

		@Override
		public void setCompleted(int completed) {}

		@Override
		public void setMessage(String message) {}

		@Override
		public void complete() {}
	};

	public ProgressThread(String i18nKey) {
		this(i18nKey, false);
	}

	public ProgressThread(String i18nKey, boolean runInForeground, Object... i18nArgs) {
		this.key = i18nKey;
	}

	public String getKey() {
		return key;
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public ProgressListener getProgressListener() {
		return progressListener;
	}

	/**
	 * The stand-in has no queue of progress tasks: the task runs at once on the calling thread,
	 * so what it computes is there when this returns.
	 */
	public void start() {
		run();
	}
}
