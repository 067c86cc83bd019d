/*
 * Runs the app from the command line with the real clock and notification permission granted. Each
 * semicolon-separated entry of the calls property is a method and optional JSON. After each call
 * it waits for any check, then prints the call's result and finally every posted notification's
 * extras.
 */
package com.norrodor.fund;

import android.os.SystemClock;

import org.junit.Test;

import java.time.Instant;

/** The app's start, not a test. */
public class Start extends AppTest {
    @Test
    public void run() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        grant(); // the user allows notifications
        for (String line : System.getProperty("calls").split(";")) {
            String[] c = line.split(" ", 2);
            var call = call(c[0], c.length > 1 ? c[1] : "{}");
            thread("radar-check-now").join();
            System.out.println(line + " -> " + (call.rejected != null ? call.rejected : call.resolved));
        }
        for (var n : posted()) System.out.println("posted: " + n.getNotification().extras);
    }
}
