/*
 * Lazily creates one fixed pool of five threads and hands the same ExecutorService to every caller
 * of getInstance.
 */
package cn.pelbeno.sahuan.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared thread pool: every HTTP request (request.HttpManager) and the emoticon
 * database set-up at start (ui.StartActivity) run on it, off the UI thread.
 */
public class TazuPoolExecutor {
	private static final int POOL_SIZE = 5;
	private static TazuPoolExecutor mInstance = null;
	private final ExecutorService mExecutor;

	private TazuPoolExecutor() {
		// With five workers busy, a sixth submitted task waits in the fixed pool's unbounded queue
		// until one of them frees up.
		mExecutor = Executors.newFixedThreadPool(POOL_SIZE);
	}

	/**
	 * synchronized so two threads that call first at the same moment can't build two pools.
	 */
	public static synchronized TazuPoolExecutor getInstance() {
		if (mInstance == null) {
			mInstance = new TazuPoolExecutor();
		}
		return mInstance;
	}

	public ExecutorService getExecutor() {
		return mExecutor;
	}
}
