/*
 * Routes every java.util.logging record to the given UI Handler by adding a LogPumpHandler to the
 * root logger; each instance adds one more handler.
 */
package org.evvolio.drony;

import android.os.Handler;

import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LogInstaller {

	private static boolean enabled = true;

	public LogInstaller(Handler uiHandler) {
		if (enabled) {
			LogPumpHandler logHandler = new LogPumpHandler(uiHandler);

			Logger l = LogManager.getLogManager().getLogger("");
			l.addHandler(logHandler);
		}
	}
}
