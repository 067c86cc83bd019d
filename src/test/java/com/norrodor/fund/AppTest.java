package com.norrodor.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Path;

import server.AlertServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norrodor.fund")
public class AppTest {
    static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
    private static final long MONDAY_10AM = 1797818400000L; // 2026-12-21 10:00 in Shanghai
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = AlertServer.start(Path.of("stubs/alerts.txt"));
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop() { server.stop(0); }

    private PluginCall call(String method, String json) throws Exception {
        return activity.call("RadarNotifications", method, json);
    }

    private JSObject status() throws Exception { return call("status", "{}").resolved; }

    private void signIn(String owner, String token, long time) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        call("configure", "{userId:" + owner + ",token:" + token + ",enabled:true}");
        SystemClock.setCurrentTimeMillis(time);
    }

    static Thread thread(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name))
                .findFirst().orElse(new Thread());
    }

    /** Waits until the named thread waits for RadarAlerts.LOCK, which the caller holds. */
    private static Thread blocked(String name) {
        Thread t = thread(name);
        while (t.isAlive() && t.getState() != Thread.State.BLOCKED) Thread.yield();
        return t;
    }

    private StatusBarNotification[] posted() {
        return activity.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    private StatusBarNotification[] checkNow() throws Exception {
        call("checkNow", "{}");
        thread("radar-check-now").join();
        return posted();
    }

    @Test
    public void startsAndReportsStatus() throws Exception {
        assertEquals("{\"supported\":true,\"permitted\":false,\"enabled\":false,\"lastCheck\":\"尚未执行\","
                + "\"error\":\"\",\"running\":false}", status().toString());
    }

    @Test
    public void configureStoresSchedulesAndClears() throws Exception {
        assertEquals("账号配置无效", call("configure", "{userId:'" + "u".repeat(129) + "'}").rejected);
        signIn("u1", "t1", 0);
        assertTrue(status().getBoolean("enabled"));
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        assertEquals(15 * 60 * 1000L, jobs.getPendingJob(41049).getIntervalMillis());
        call("test", "{}");
        call("configure", "{userId:u2,token:t2}");
        assertFalse(status().getBoolean("enabled"));
        assertEquals(0, posted().length);
        assertNull(jobs.getPendingJob(41049));
    }

    @Test
    public void requestAccessAnswersThroughPermissionResult() throws Exception {
        PluginCall call = call("requestAccess", "{}");
        assertEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(call.resolved);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        activity.onRequestPermissionsResult(1, null, null);
        assertTrue(call.resolved.getBoolean("permitted"));
        assertEquals(1, activity.getSystemService(NotificationManager.class).getNotificationChannels().size());
    }

    @Test
    public void checkNowPostsEachDueAlertOnce() throws Exception {
        assertEquals("请先开启买点通知", call("checkNow", "{}").rejected);
        signIn("u1", "t1", MONDAY_10AM);
        StatusBarNotification[] posted = checkNow();
        // Of u1's plans, 000002 is not due and 000003's cycle has recovered.
        assertEquals(1, posted.length);
        assertEquals("u1:000001:5.0:cycle:c1", posted[0].getTag());
        Intent open = shadowOf(posted[0].getNotification().contentIntent).getSavedIntent();
        assertEquals("000001", open.getStringExtra("radar_fund"));
        activity.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(0, checkNow().length);
        assertEquals("2026-12-21 10:00", status().getString("lastCheck"));
        assertEquals("", status().getString("error"));
    }

    @Test
    public void checkOutsideTradingWindowPostsNothing() throws Exception {
        signIn("u1", "t1", MONDAY_10AM - 3 * 3600_000);
        assertEquals(0, checkNow().length);
    }

    @Test
    public void wrongTokenStoresOwnersError() throws Exception {
        signIn("u1", "t2", MONDAY_10AM);
        checkNow();
        assertEquals("检查失败：账号已失效，请重新登录", status().getString("error"));
    }

    @Test
    public void ownerChangeDuringCheckPostsNothing() throws Exception {
        signIn("u1", "t1", MONDAY_10AM);
        Thread check;
        synchronized (RadarAlerts.LOCK) {
            call("checkNow", "{}");
            check = blocked("radar-check-now");
            signIn("u2", "t2", MONDAY_10AM);
        }
        check.join();
        assertEquals(0, posted().length);
    }

    @Test
    public void testPostsSampleOnlyWhenPermittedAndEnabled() throws Exception {
        assertEquals("请先授权并开启通知", call("test", "{}").rejected);
        signIn("u1", "t1", 0);
        call("test", "{}");
        assertEquals("test", posted()[0].getTag());
    }

    @Test
    public void settingsOpensAppNotificationSettings() throws Exception {
        call("settings", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals("com.norrodor.fund", intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void acknowledgeClearsPendingFund() throws Exception {
        signIn("u1", "t1", 0);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("radar_owner", "u1").putExtra("radar_fund", "000001")).setup().get();
        assertEquals("000001", status().getString("pendingFund"));
        call("acknowledge", "{}");
        assertFalse(status().has("pendingFund"));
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
        RadarAlertJob stopped = Robolectric.setupService(RadarAlertJob.class);
        Thread run;
        synchronized (RadarAlerts.LOCK) {
            stopped.onStartJob(null);
            run = blocked("radar-alert-job");
            stopped.onStopJob(null);
        }
        run.join();
        assertFalse(shadowOf(stopped).getIsJobFinished());
    }
}
