/*
 * Collects log messages into one shared pending string and forwards them in batches to an Android
 * Handler as message what 1 from a background pump thread. publish prepends each message under
 * pendingLock and wakes the pump. The pump polls every 50 ms for about one second, then blocks on
 * the thread object until it is notified. It sends at most one batch per 100 ms.
 */
package org.evvolio.drony;

import android.os.Message;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogPumpHandler extends Handler {

	/**
	 * Static, so the most recently constructed instance decides which UI handler every pump thread
	 * sends to.
	 */
	private static android.os.Handler uiHandler;
	private static volatile String pendingLog;
	private static Object pendingLock = new Object();
	private long lastSendTime = 0;
	private Thread pumpThread;

	public LogPumpHandler(android.os.Handler sharedUIHandler) {
		uiHandler = sharedUIHandler;
		setLevel(Level.FINEST);
		pendingLog = "";
		pumpThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Twenty 50 ms sleeps give about one second of polling after each wake-up before
				// the thread falls back to waiting.
				int sendIntervalMs = 100;
				int waitCount = 20;
				boolean isWaiting = true;
				int counter = 0;
				while(true) {
					if (pendingLog.length() > 0) {
						long now = System.currentTimeMillis();
						// Throttle: with the last send at 1000 ms, a check at 1080 is skipped and
						// one at 1101 drains and sends.
						if (now-sendIntervalMs > lastSendTime) {
							String log = drainPendingLog();
							if (log.length() > 0) {
								Message msg = uiHandler.obtainMessage(1, log);
								uiHandler.sendMessage(msg);
								lastSendTime = now;
							}
						}
					}

					// sleep or wait
					try {
						if (isWaiting) {
							Thread.sleep(50);
							counter++;
							if (counter >= waitCount) {
								isWaiting = false;
							}
						} else {
							// The wait happens only when nothing is pending; otherwise the loop
							// returns to polling at once.
							synchronized (pumpThread) {
								if (pendingLog.length() == 0)
									pumpThread.wait();
							}
							counter = 0;
							isWaiting = true;
						}


					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}, "LogHandler.logPumper");
		pumpThread.start();
	}

	public static String drainPendingLog() {
		String log = "";
		synchronized (pendingLock) {
			// Swaps the buffer out under the same lock publish uses, so no message is lost between
			// the copy and the reset.
			log = String.copyValueOf(pendingLog.toCharArray());
			pendingLog = "";
		}
		return log;
	}

	@Override
	public void publish(LogRecord re) {
		if (re == null || re.getMessage() == null)
			return;

		synchronized (pendingLock) {
			// Newest message first, so a drained batch reads from newest at the top to oldest at
			// the bottom.
			pendingLog = re.getMessage() + "\n" + pendingLog;
		}

		// The pump checks for pending text under this lock before it waits, so the notify
		// cannot fall between its check and its wait.
		if (pumpThread != null) {
			synchronized (pumpThread) {
				pumpThread.notify();
			}
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

}
