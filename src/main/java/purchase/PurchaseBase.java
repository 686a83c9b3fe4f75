/*
 * Holds one purchase request. setState stores the chosen item in index and pending, clears the
 * shared result, then calls onStart and onReady. startBackground runs StartRunnable on a new
 * thread, which posts mainTask so process runs on the handler's thread.
 */
package purchase;

import game.sms.LJXWS_MMSMS;

import android.app.Activity;

public abstract class PurchaseBase implements PurchaseState {

	public byte index = -1;
	public byte pending = -1;
	/**
	 * Static, so every instance reads and writes the same result.
	 */
	static byte result;
	public byte step;
	public static Activity activity;
	private Runnable task = new StartRunnable(this);

	Runnable mainTask = new ProcessRunnable(this);

	public PurchaseBase() {
		activity = LJXWS_MMSMS.instance;
	}
	public final void setState(byte state) {
		index = state;
		pending = state;
		result = 0;
		onStart();
		onReady();
	}
	public final boolean isValid() {
		return index != -1;
	}
	public final byte getResult() {
		return result;
	}
	/**
	 * Clears pending only; index stays, so isValid can still return true.
	 */
	public final void reset() {
		pending = -1;
		result = 0;
	}
	public final byte getIndex() {
		return pending;
	}
	public abstract void onStart();
	public void clearIndex() {
		index = -1;
	}
	public abstract void onReady();
	public void process() {
	}

	public final void startBackground() {
		// Launch the Background thread
		new Thread(null, task, "Background").start();
	}
}
