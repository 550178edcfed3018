/*
 * Runs LauncherSession's single test through JUnit in-process, prints each failure's message and
 * stack trace to standard error, and exits with 0 only when the run succeeded.
 */
package com.garvora.shell;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** Starts the app under Robolectric and reads commands from standard input: mvn -q test-compile exec:java */
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(LauncherSession.class);
        result.getFailures().forEach(f -> {
            System.err.println(f.getMessage());
            System.err.println(f.getTrace());
        });
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
