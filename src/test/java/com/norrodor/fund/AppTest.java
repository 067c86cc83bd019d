/*
 * Robolectric tests drive the RadarNotifications plugin through the stub bridge, against a local
 * alert server that reads stubs/alerts.txt. Each test gets a fresh server and activity. signIn
 * grants notification permission, stores an account with alerts on and sets the clock. checkNow
 * waits by name for the background check thread before reading the active notifications. Two tests
 * hold RadarAlerts.LOCK to pause a check just before it posts, then change the account or stop the
 * job meanwhile.
 */
package com.norrodor.fund;

import static com.norrodor.fund.AlertPolicy.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.nio.file.Path;

import server.AlertServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norrodor.fund")
public class AppTest {
    /**
     * A Monday 10:00 in Shanghai, inside the trading window; three hours earlier, at 07:00, is
     * outside it.
     */
    static final long MONDAY_10AM = 1797818400000L; // 2026-12-21 10:00 in Shanghai
    HttpServer server;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // The server binds a fixed local port, so stop(0) in @After must free it before the next
        // test starts.
        server = AlertServer.start(Path.of("stubs/alerts.txt"));
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop() { server.stop(0); }

    /**
     * The stub runs plugin methods synchronously, so resolved or rejected can be read as soon as
     * this returns.
     */
    PluginCall call(String method, String json) throws Exception {
        return activity.call("RadarNotifications", method, json);
    }

    JSObject status() throws Exception { return call("status", "{}").resolved; }

    void grant() { shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS"); }

    /**
     * org.json accepts the unquoted keys and values built here; the clock is set last, for the
     * checks that follow.
     */
    void signIn(String owner, String token, long time) throws Exception {
        grant();
        call("configure", "{userId:" + owner + ",token:" + token + ",enabled:true}");
        SystemClock.setCurrentTimeMillis(time);
    }

    /**
     * Finds a live thread by name and spins until it ends or blocks, e.g. on LOCK; when none
     * exists, an unstarted Thread comes back, whose join() returns at once.
     */
    static Thread thread(String name) {
        Thread t = Thread.getAllStackTraces().keySet().stream().filter(s -> s.getName().equals(name))
                .findFirst().orElse(new Thread());
        while (t.isAlive() && t.getState() != Thread.State.BLOCKED) Thread.yield();
        return t;
    }

    StatusBarNotification[] posted() {
        return activity.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    StatusBarNotification[] checkNow() throws Exception {
        call("checkNow", "{}");
        thread("radar-check-now").join();
        return posted();
    }

    @Test
    public void startsAndReportsStatus() throws Exception {
        // Fresh start: permission not granted, alerts off and no check run yet.
        assertEquals("{\"supported\":true,\"permitted\":false,\"enabled\":false,\"lastCheck\":\"尚未执行\","
                + "\"error\":\"\",\"running\":false}", status().toString());
    }

    @Test
    public void configureAndTestPostAndClear() throws Exception {
        assertEquals("账号配置无效", call("configure", "{token:'" + "t".repeat(2049) + "'}").rejected);
        assertEquals("请先授权并开启通知", call("test", "{}").rejected);
        signIn("u1", "t1", 0);
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        // The id of the alert job; enabling alerts schedules it, and storing user u2 without
        // enabled cancels it and clears posted notifications.
        assertNotNull(jobs.getPendingJob(41049));
        call("test", "{}");
        assertEquals("test", posted()[0].getTag());
        call("configure", "{userId:u2}");
        assertEquals(0, posted().length);
        assertNull(jobs.getPendingJob(41049));
    }

    @Test
    public void requestAccessAnswersThroughPermissionResult() throws Exception {
        PluginCall call = call("requestAccess", "{}");
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant();
        // The stub ignores these arguments and runs the pending permission callback, which
        // resolves the original call.
        activity.onRequestPermissionsResult(1, null, null);
        assertTrue(call.resolved.getBoolean("permitted"));
    }

    @Test
    public void checkNowPostsDueAlertsOnceThatAcknowledgeClears() throws Exception {
        assertEquals("请先开启买点通知", call("checkNow", "{}").rejected);
        // 07:00 Monday is outside the trading window, so the first check posts nothing.
        signIn("u1", "t1", MONDAY_10AM - 3 * 3600_000);
        assertEquals(0, checkNow().length);
        SystemClock.setCurrentTimeMillis(MONDAY_10AM);
        StatusBarNotification[] posted = checkNow();
        assertEquals(1, posted.length); // 000002 is not due, 000003's cycle has recovered
        assertEquals("u1:000001:5.0:cycle:c1", posted[0].getTag());
        // Simulates a tap: the notification's intent becomes the activity's intent, whose fund
        // status reports until acknowledge.
        activity.setIntent(shadowOf(posted[0].getNotification().contentIntent).getSavedIntent());
        assertEquals("000001", status().getString("pendingFund"));
        call("acknowledge", "{}");
        assertFalse(status().has("pendingFund"));
        // Even with the notification gone, the stored sent flag keeps the next check from posting
        // it again.
        activity.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(0, checkNow().length);
        assertEquals("2026-12-21 10:00", status().getString("lastCheck"));
        // Same user with a token the server answers with 401.
        signIn("u1", "t2", MONDAY_10AM);
        checkNow();
        assertEquals("检查失败：账号已失效，请重新登录", status().getString("error"));
    }

    @Test
    public void ownerChangeDuringCheckPostsNothing() throws Exception {
        signIn("u1", "t1", MONDAY_10AM);
        // The check blocks on LOCK right before posting; signing in as u2 meanwhile makes its
        // owner re-check fail, so nothing posts.
        synchronized (RadarAlerts.LOCK) {
            call("checkNow", "{}");
            thread("radar-check-now");
            signIn("u2", "t2", MONDAY_10AM);
        }
        thread("radar-check-now").join();
        assertEquals(0, posted().length);
    }

    @Test
    public void settingsOpensAppNotificationSettings() throws Exception {
        call("settings", "{}");
        assertEquals("com.norrodor.fund", shadowOf(activity).getNextStartedActivity()
                .getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void jobChecksAndFinishesUnlessStopped() throws Exception {
        signIn("u1", "t1", MONDAY_10AM);
        RadarAlertJob job = Robolectric.setupService(RadarAlertJob.class);
        job.onStartJob(null);
        thread("radar-alert-job").join();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(1, posted().length);
        signIn("u2", "t2", MONDAY_10AM);
        job = Robolectric.setupService(RadarAlertJob.class);
        // This time the job is stopped while its check waits on LOCK; a stopped job must not
        // report itself finished.
        synchronized (RadarAlerts.LOCK) {
            job.onStartJob(null);
            thread("radar-alert-job");
            job.onStopJob(null);
        }
        thread("radar-alert-job").join();
        assertFalse(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void alertPolicyRules() {
        // An empty owner is never the same owner, even with a matching token and alerts on.
        assertFalse(sameOwner("", "t1", "", "t1", true));
        assertTrue(due(5, 5, 1, false, true));
        assertFalse(due(6, 5, 0, false, true));
        // "initial" leaves the cycle out of the key, and a cycle id with a space is rejected.
        assertEquals("u1:000001:5.0", eventKey("u1", "000001", 5, "initial"));
        assertThrows(IllegalArgumentException.class, () -> eventKey("u1", "000001", 5, "c 1"));
        // Window edges in minutes: 575, 690, 780 and 905 (09:35, 11:30, 13:00, 15:05) are inside;
        // one minute beyond each is outside, and day 6, Saturday, is outside.
        for (int minute : new int[] {575, 690, 780, 905}) assertTrue(isTradingWindow(5, minute));
        for (int minute : new int[] {574, 691, 779, 906}) assertFalse(isTradingWindow(1, minute));
        assertFalse(isTradingWindow(6, 600));
    }
}
