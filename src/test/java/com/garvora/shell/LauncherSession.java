/*
 * Reads the no-WebView switch, starts the host, prints its start-up output and "ready", then
 * echoes each input line after "> " followed by the host's output for it, until end of input or a
 * "quit" line.
 */
package com.garvora.shell;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The launcher's session: starts the app and reads commands from standard input (see README). */
@RunWith(ShellRunner.class)
public class LauncherSession {
    @Test
    public void session() throws Exception {
        // Boolean.getBoolean is true only when -Dshell.noWebView equals "true" ignoring case; it
        // is set before Host.start so it governs every WebView created after.
        RecordingWebView.missing = Boolean.getBoolean("shell.noWebView");
        Host host = Host.start();
        System.out.print(host.output());
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) break;
            System.out.println("> " + line);
            System.out.print(host.run(line));
        }
    }
}
