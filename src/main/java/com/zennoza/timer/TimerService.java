/*
 * Runs either a countdown timer or a stopwatch as a foreground service, driven by start, pause and
 * reset intents, and pushes the current time to two static TextViews, a shared preferences file
 * and an ongoing notification. onStartCommand reads the mode from the "mode" extra and routes to
 * startTimer, startStopwatch, pauseTimer or resetTimer. The countdown ticks through
 * CountDownTimer, while the stopwatch ticks by reposting a Runnable on a Handler every second.
 * Both paths share remainingMs, elapsedMs and running, and save() writes whichever value the
 * current mode uses. A finished countdown counts a daily session, posts a separate completion
 * notification and plays a sound before the service stops.
 */
package com.zennoza.timer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimerService extends Service {

    public static final String ACTION_START = "TIMER_START";
    public static final String ACTION_PAUSE = "TIMER_PAUSE";
    public static final String ACTION_RESET = "TIMER_RESET";

    /**
     * Set from outside this class; show() and countSession() skip them while null, so the service
     * keeps working with no screen attached.
     */
    public static TextView display;
    public static TextView sessionView;

    private static final String CHANNEL_ID = "study_timer";
    private static final int ID_RUNNING = 1;
    private static final int ID_DONE = 2;

    private long remainingMs = 0;
    private long initialMs = 25 * 60 * 1000L;
    private boolean running = false;
    private boolean stopwatch = false;
    /**
     * playEnd captures this startId, so stopSelf(startId) only stops the service if no later
     * command has arrived.
     */
    private int lastStartId;

    private long elapsedMs = 0;
    private long startRealtime = 0;
    private final Handler handler = new Handler();
    /**
     * Each tick recomputes elapsed time from the monotonic clock instead of adding 1000, so late
     * Handler callbacks do not build up drift. It reposts itself until pause, reset or onDestroy
     * removes it.
     */
    private final Runnable swTick = new Runnable() {
        @Override
        public void run() {
            elapsedMs = SystemClock.elapsedRealtime() - startRealtime;
            save("0");
            show(elapsedMs);
            notifyRunning(format(elapsedMs));
            handler.postDelayed(this, 1000);
        }
    };

    private CountDownTimer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            String action = intent.getAction();
            String mode = intent.getStringExtra("mode");
            // With no extra, this defaults to 25 minutes, the same as the initialMs default.
            int seconds = intent.getIntExtra("seconds", 25 * 60);

            if (ACTION_START.equals(action)) {
                // A start while already running is ignored, so the mode cannot switch mid-run.
                if (!running) {
                    stopwatch = "stopwatch".equals(mode);
                    if (stopwatch) {
                        startStopwatch();
                    } else {
                        initialMs = seconds * 1000L;
                        // Keeps a paused countdown's time: paused at 600000 ms with seconds 1500,
                        // it resumes from 600000, not 1500000. Only a fresh or finished timer
                        // (remainingMs 0) takes the full duration.
                        if (remainingMs <= 0)
                            remainingMs = initialMs;
                        startTimer();
                    }
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pauseTimer();
            } else if (ACTION_RESET.equals(action)) {
                stopwatch = "stopwatch".equals(mode);
                initialMs = seconds * 1000L;
                resetTimer();
            }
        }
        return START_NOT_STICKY;
    }

    private void startTimer() {
        running = true;
        createChannel();
        // The service enters the foreground before the countdown begins, using the same
        // notification id that notifyRunning later updates.
        startForeground(ID_RUNNING, build(format(remainingMs), true));
        show(remainingMs);
        save("0");
        timer = new CountDownTimer(remainingMs, 1000) {
            @Override
            public void onTick(long leftMs) {
                remainingMs = leftMs;
                save("0");
                show(leftMs);
                notifyRunning(format(leftMs));
            }

            @Override
            public void onFinish() {
                // Saves done as "1" before stopForeground removes the running notification; the
                // completion notice then goes out under its own id.
                remainingMs = 0;
                running = false;
                save("1");
                countSession();
                stopForeground(true);
                show(0);
                notifyDone();
                playEnd();
            }
        }.start();
    }

    private void startStopwatch() {
        running = true;
        createChannel();
        // Back-dates the base so a resumed stopwatch continues: after 90000 ms elapsed, the base
        // becomes now minus 90000, and the next tick reads 90 s.
        startRealtime = SystemClock.elapsedRealtime() - elapsedMs;
        startForeground(ID_RUNNING, build(format(elapsedMs), true));
        show(elapsedMs);
        handler.post(swTick);
    }

    private void pauseTimer() {
        // Takes the exact elapsed time at pause, because the last tick may be up to a second old.
        if (running && stopwatch)
            elapsedMs = SystemClock.elapsedRealtime() - startRealtime;
        long currentVal = stopwatch ? elapsedMs : remainingMs;
        show(currentVal);
        // When nothing is running, a pause only refreshes the display.
        if (running) {
            if (timer != null)
                timer.cancel();
            handler.removeCallbacks(swTick);
            running = false;
            save("0");
            // The notification stays ongoing with a "Paused" prefix, and the service stays in the
            // foreground.
            notifyRunning("Paused - " + format(currentVal));
        }
    }

    private void resetTimer() {
        if (timer != null)
            timer.cancel();
        handler.removeCallbacks(swTick);
        running = false;
        remainingMs = 0;
        elapsedMs = 0;

        // A countdown shows its full duration after reset: seconds 1500 gives "25:00". A stopwatch
        // shows "00:00".
        long displayVal = stopwatch ? 0 : initialMs;
        show(displayVal);
        save("0");
        stopForeground(true);
        stopSelf();
    }

    private void show(long ms) {
        if (display != null)
            display.setText(format(ms));
    }

    /**
     * Values are stored as strings; done is "1" only when called from onFinish.
     */
    private void save(String done) {
        long val = stopwatch ? elapsedMs : remainingMs;
        SharedPreferences.Editor ed = getSharedPreferences("timer_prefs", MODE_PRIVATE).edit();
        // Integer division truncates, so 59999 ms is saved as 59.
        ed.putString("remaining", String.valueOf(val / 1000));
        ed.putString("running", running ? "1" : "0");
        ed.putString("done", done);
        ed.putString("mode", stopwatch ? "stopwatch" : "timer");
        ed.apply();
    }

    private void countSession() {
        SharedPreferences prefs = getSharedPreferences("timer_prefs", MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int count = 0;
        // If the stored day is not today, or the count fails to parse, counting starts from 0, so
        // the first session of a day records 1.
        if (today.equals(prefs.getString("day", ""))) {
            try {
                count = Integer.parseInt(prefs.getString("count", "0"));
            } catch (Exception ignored) {
            }
        }
        count++;
        prefs.edit().putString("day", today).putString("count", String.valueOf(count)).apply();
        if (sessionView != null)
            sessionView.setText("Today Session: " + count);
    }

    private String format(long ms) {
        // 3725000 ms gives s=3725, which formats as "1:02:05"; 754000 ms formats as "12:34".
        long s = ms / 1000;
        if (s >= 3600)
            return String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    private void createChannel() {
        // Channels exist only from API 26. This runs on every start; creating a channel that
        // already exists is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Study Timer", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
    }

    private Notification build(String text, boolean ongoing) {
        Intent openApp = getPackageManager().getLaunchIntentForPackage(getPackageName());
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pending = PendingIntent.getActivity(this, 0, openApp, pendingFlags);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        // setOnlyAlertOnce keeps the once-per-second updates from sounding or vibrating again.
        return b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(stopwatch ? "Study Room - Stopwatch" : "Study Room - Timer")
                .setContentText(text).setContentIntent(pending).setOngoing(ongoing)
                .setOnlyAlertOnce(true).build();
    }

    private void notifyRunning(String text) {
        NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reuses ID_RUNNING from startForeground, so each update replaces the foreground
        // notification in place.
        n.notify(ID_RUNNING, build(text, true));
    }

    private void notifyDone() {
        NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Not ongoing, so the user can dismiss it. Its separate id keeps it from being removed by
        // stopForeground.
        n.notify(ID_DONE, build("Session complete! Take a break.", false));
    }

    private void playEnd() {
        // A command that comes while the sound plays keeps the service running.
        final int startId = lastStartId;
        try {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.end);
            // create returns null when the sound cannot be prepared, so the service stops at once.
            if (mp == null) {
                stopSelf();
                return;
            }
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    // Releases the player before stopping the service.
                    p.release();
                    stopSelf(startId);
                }
            });
            mp.start();
        } catch (Exception e) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Stops both tick sources, so nothing updates views or notifications after the service is
        // gone.
        if (timer != null)
            timer.cancel();
        handler.removeCallbacks(swTick);
        super.onDestroy();
    }
}
