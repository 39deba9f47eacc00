/*
 * Runs AppHost through JUnit, prints each failure's stack trace, and ends the JVM with status 0 on
 * success or 1 otherwise.
 */
package org.evvolio.drony;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (mvn -q test-compile exec:java): runs the app in its Robolectric host
 * (AppHost), then exits, since Robolectric leaves threads running.
 */
public class Main {
    public static void main(String[] args) {
        // Must be set before Robolectric starts, because the runner reads it at that point.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
