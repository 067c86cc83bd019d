/*
 * Exposes radar alert controls to the Capacitor web layer, and each method resolves with the same
 * preference-based snapshot. configure stores the owner and token under RadarAlerts.LOCK. It
 * clears notifications on an owner change, then schedules or cancels the periodic RadarAlertJob.
 * checkNow and test run a check or post a sample, and settings opens the system notification
 * screen.
 */
package com.norrodor.fund;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "RadarNotifications",
        permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS))
public class RadarNotificationsPlugin extends Plugin {
    /**
     * One fixed id is shared by schedule, getPendingJob and cancel, so at most one radar job
     * exists.
     */
    private static final int JOB = 41049;

    private JSObject snapshot() {
        Context context = getContext();
        SharedPreferences p = RadarAlerts.prefs(context);
        String owner = p.getString("user", "");
        JSObject out = new JSObject();
        out.put("supported", true);
        out.put("permitted", RadarAlerts.permitted(context));
        out.put("enabled", RadarAlerts.enabled(context));
        // Last-check and error texts are stored per owner under "last:"+owner and "error:"+owner,
        // so switching accounts shows only that account's state.
        out.put("lastCheck", p.getString("last:" + owner, "尚未执行"));
        out.put("error", p.getString("error:" + owner, ""));
        out.put("running", RadarAlerts.RUNNING.get());
        Intent intent = getActivity().getIntent();
        // pendingFund is reported only when the launching intent's radar_owner matches the stored
        // non-empty owner; acknowledge removes radar_fund so it is not reported again.
        if (!owner.isEmpty() && owner.equals(intent.getStringExtra("radar_owner"))) {
            out.put("pendingFund", intent.getStringExtra("radar_fund"));
        }
        return out;
    }

    @PluginMethod
    public void status(PluginCall call) { call.resolve(snapshot()); }

    @PluginMethod
    public void acknowledge(PluginCall call) {
        getActivity().getIntent().removeExtra("radar_fund");
        call.resolve();
    }

    @PluginMethod
    public void configure(PluginCall call) {
        Context context = getContext();
        String owner = call.getString("userId", "");
        String token = call.getString("token", "");
        // Missing values default to empty; an owner over 128 or a token over 2048 characters is
        // rejected before anything is stored.
        if (owner.length() > 128 || token.length() > 2048) { call.reject("账号配置无效"); return; }
        synchronized (RadarAlerts.LOCK) {
            SharedPreferences p = RadarAlerts.prefs(context);
            String previous = p.getString("user", "");
            SharedPreferences.Editor e = p.edit().putString("user", owner).putString("token", token);
            // The opt-in flag changes only when the call carries enabled and an owner is set;
            // otherwise the owner's stored choice is kept.
            if (call.getData().has("enabled") && !owner.isEmpty()) {
                e.putBoolean("opt:" + owner, Boolean.TRUE.equals(call.getBoolean("enabled", false)));
            }
            e.commit();
            // Notifications from a previous account are removed when the owner changes or becomes
            // empty.
            if (!previous.equals(owner) || owner.isEmpty()) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            }
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (RadarAlerts.enabled(context) && RadarAlerts.permitted(context)) {
                JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, RadarAlertJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                        .setPeriodic(15 * 60 * 1000L).build();
                // Schedules only when no job is pending or the owner changed, so repeated
                // configure calls leave the existing job in place; a rejection is saved as this
                // owner's error and shows in the snapshot.
                if (scheduler.getPendingJob(JOB) == null || !previous.equals(owner)) {
                    if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                        p.edit().putString("error:" + owner, "系统未接受后台任务，请重新开启提醒").apply();
                    }
                }
            } else {
                // When alerts are disabled or not permitted, any scheduled job is removed.
                scheduler.cancel(JOB);
            }
        }
        call.resolve(snapshot());
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        Context context = getContext();
        RadarAlerts.channel(context);
        // Runtime permission exists only on API 33+, so older versions resolve at once; the
        // channel is created first, and a request resolves later in permissionResult.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "permissionResult");
        } else call.resolve(snapshot());
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) { call.resolve(snapshot()); }

    @PluginMethod
    public void checkNow(PluginCall call) {
        if (!RadarAlerts.enabled(getContext())) { call.reject("请先开启买点通知"); return; }
        // A fresh, never-set flag means this check cannot be stopped; the call resolves before the
        // check finishes.
        new Thread(() -> RadarAlerts.check(getContext().getApplicationContext(), new AtomicBoolean(false)),
                "radar-check-now").start();
        call.resolve(snapshot());
    }

    @PluginMethod
    public void test(PluginCall call) {
        if (!RadarAlerts.permitted(getContext()) || !RadarAlerts.enabled(getContext())) {
            call.reject("请先授权并开启通知");
            return;
        }
        // The notification goes to the stored owner with fixed "test" identifiers and is not tied
        // to a fund.
        RadarAlerts.post(getContext(), RadarAlerts.prefs(getContext()).getString("user", ""), "test", "test",
                "回撤计划 · 测试通知", "通知通道正常。此消息不是买点提醒，不会记录买入。");
        call.resolve(snapshot());
    }

    @PluginMethod
    public void settings(PluginCall call) {
        // API 26+ opens this app's notification settings; older versions open the app details page
        // instead.
        Intent intent = Build.VERSION.SDK_INT >= 26
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);
        call.resolve();
    }
}
