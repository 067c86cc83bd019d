/*
 * Runs one alert check on a background thread per job start, and stops it through a shared flag.
 */
package com.norrodor.fund;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

public class RadarAlertJob extends JobService {
    private AtomicBoolean stop;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Each run gets its own flag, so a later stop flips only this run's flag; once stopped,
        // jobFinished is skipped because onStopJob already returned true.
        AtomicBoolean current = stop = new AtomicBoolean(false);
        new Thread(() -> {
            RadarAlerts.check(getApplicationContext(), current);
            if (!current.get()) jobFinished(params, false);
        }, "radar-alert-job").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AtomicBoolean current = stop;
        if (current != null) current.set(true);
        return true;
    }
}
