/*
 * Checks the alert server for the signed-in owner's buy-point alerts and posts one notification
 * per new alert event. Account and opt-in state live in the "radar" SharedPreferences (user,
 * token, opt:<owner>). The same store records a sent:<key> flag per posted event and the last
 * check time and error per owner. check fetches /alerts from the radar_server manifest meta-data
 * and filters each alert through AlertPolicy. It posts under LOCK only after confirming the stored
 * account has not changed, and RUNNING stops a second check from starting while one runs.
 */
package com.norrodor.fund;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

final class RadarAlerts {
    /**
     * Makes the account re-check and the post one step; the tests hold it to pause a check just
     * before it posts.
     */
    static final Object LOCK = new Object();
    /**
     * Set while a check runs; a check that finds it already set returns at once, and the finally
     * block clears it.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("radar", Context.MODE_PRIVATE);
    }

    /**
     * True only when a user and token are stored and that same user opted in; the opt-in is keyed
     * per user, so a newly stored user starts disabled unless opt:<user> is set.
     */
    static boolean enabled(Context context) {
        SharedPreferences p = prefs(context);
        String owner = p.getString("user", "");
        return !owner.isEmpty() && !p.getString("token", "").isEmpty() && p.getBoolean("opt:" + owner, false);
    }

    /**
     * Below API 33 there is no runtime notification permission, so only the app-level
     * notifications switch decides.
     */
    static boolean permitted(Context context) {
        return (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Creating a channel whose id already exists does not duplicate it, so post can call this
     * every time.
     */
    static void channel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("radar", "买点提醒", NotificationManager.IMPORTANCE_HIGH));
    }

    static void post(Context context, String owner, String fund, String key, String title, String text) {
        channel(context);
        // Tapping opens MainActivity with owner and fund extras; the tests read the fund back from
        // status as pendingFund.
        Intent open = new Intent(context, MainActivity.class).putExtra("radar_owner", owner).putExtra("radar_fund", fund);
        // The key's hash is the PendingIntent request code, so alerts with different keys get
        // separate intents rather than one reused with earlier extras.
        Notification n = new Notification.Builder(context, "radar").setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, key.hashCode(), open,
                        PendingIntent.FLAG_IMMUTABLE)).build();
        // The event key is the tag with id 0, so posting the same key again replaces the
        // notification instead of adding one.
        context.getSystemService(NotificationManager.class).notify(key, 0, n);
    }

    /**
     * stop is polled before each alert, so setting it ends the loop early; the check time and
     * error are still written.
     */
    static void check(Context context, AtomicBoolean stop) {
        // Returns without touching last or error when alerts are disabled or another check is
        // running.
        if (!enabled(context) || !RUNNING.compareAndSet(false, true)) return;
        SharedPreferences p = prefs(context);
        String owner = p.getString("user", "");
        String token = p.getString("token", "");
        // Taken once in Shanghai time; the same instant picks the trading window and is stored as
        // the last check.
        ZonedDateTime now = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.of("Asia/Shanghai"));
        String error = "";
        try {
            String base = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("radar_server");
            HttpURLConnection c = (HttpURLConnection)
                    new URL(base + "/alerts?user=" + URLEncoder.encode(owner, "UTF-8")).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            if (c.getResponseCode() != 200) {
                throw new Exception(c.getResponseCode() == 401 ? "账号已失效，请重新登录" : "服务器错误");
            }
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body.
            JSONArray alerts = new JSONArray(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            // Minutes since midnight, e.g. 10:00 gives 600; outside the window the loop runs zero
            // times, yet the check is still recorded.
            boolean window = AlertPolicy.isTradingWindow(now.getDayOfWeek().getValue(),
                    now.getHour() * 60 + now.getMinute());
            for (int i = 0; window && i < alerts.length() && !stop.get(); i++) {
                JSONObject a = alerts.getJSONObject(i);
                String fund = a.getString("code");
                double threshold = a.getDouble("threshold");
                // A missing cycleId gives null here; the tests show that "initial" yields a key
                // without a cycle part, such as u1:000001:5.0.
                String key = AlertPolicy.eventKey(owner, fund, threshold, a.optString("cycleId", null));
                // Skips alerts that AlertPolicy finds not due or whose cycle is not active, and
                // events already marked sent on this device, so dismissing a notification does not
                // bring it back.
                if (!AlertPolicy.due(a.getDouble("current"), threshold, a.getDouble("reference"),
                        a.getBoolean("fired"), a.getBoolean("enabled"))
                        || !AlertPolicy.cycleActive(a.optString("cycleStatus", null)) || p.getBoolean("sent:" + key, false)) {
                    continue;
                }
                synchronized (LOCK) {
                    // Re-reads the stored account inside the lock: if sameOwner rejects it against
                    // the account the alerts were fetched for, nothing more is posted, and finally
                    // still records the check.
                    if (!AlertPolicy.sameOwner(p.getString("user", ""), p.getString("token", ""), owner, token,
                            enabled(context))) return;
                    post(context, owner, fund, key, a.getString("name") + " · 买点提醒", String.format(Locale.ROOT,
                            "回撤 %.2f%%，已到 %s%% 买点", a.getDouble("current"), threshold));
                    // apply() writes to disk later but updates the in-memory value at once, so the
                    // next check sees the flag.
                    p.edit().putBoolean("sent:" + key, true).apply();
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing JSON field or the status error above, is stored as
            // the error instead of being thrown.
            error = "检查失败：" + e.getMessage();
        } finally {
            // Records the time as yyyy-MM-dd HH:mm and the error, which is empty after success,
            // then frees RUNNING for the next check.
            p.edit().putString("last:" + owner, String.format(Locale.ROOT, "%tF %<tR", now))
                    .putString("error:" + owner, error).apply();
            RUNNING.set(false);
        }
    }
}
