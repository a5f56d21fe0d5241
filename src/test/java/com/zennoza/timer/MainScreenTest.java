/*
 * Exercises the main screen end to end, with the test playing the Android host for TimerService.
 * Each click is followed by deliver(), which hands every started-service intent to one service
 * instance, as the system would. pass() then advances the paused main looper's clock and tears the
 * service down once it has stopped itself. Tests read results from the shown text, the posted
 * notifications, the media player shadows and the service field.
 */
package com.zennoza.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity main;
    /**
     * Null whenever no service is running; deliver() builds it and stopIfDone() clears it.
     */
    private ServiceController<TimerService> service;
    /**
     * Grows by one for each delivered intent, just as the system numbers start requests.
     */
    private int startId;

    @Before
    public void launch() throws Exception {
        main = LaunchTest.launch().get();
    }

    /**
     * Plays the host: hands each intent the screen sent to one TimerService until it stops itself,
     * then lets the main thread run what that posted.
     */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the first intent creates the service; later ones reach the same instance until
            // it stops.
            if (service == null) service = Robolectric.buildService(TimerService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
            // This is checked after every command, so an intent that follows a self-stop gets a
            // fresh service.
            stopIfDone();
        }
        // pass(0) runs main-thread work that is already due without moving the clock.
        pass(0);
    }

    private void stopIfDone() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        deliver();
    }

    private void minutes(String text) {
        ((EditText) main.findViewById(R.id.edittext_minutes)).setText(text);
    }

    private void pass(double seconds) {
        // Seconds become milliseconds with truncation, so 3.5 gives 3500 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        // Ticks that just ran may have ended the session and stopped the service.
        stopIfDone();
    }

    private String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private Notification notification(int id) {
        // Returns null when notification id was never posted or has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void countdownRunsToZeroThenCountsNotifiesPlaysTheEndSoundAndStops() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports 500 ms, so the end sound finishes within the following
        // pass(1).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        minutes("1");
        click(R.id.btn_play);
        pass(1);
        assertEquals("00:59", shown(R.id.textview_time));
        assertEquals("00:59", text(notification(1)));
        pass(1);
        assertEquals("00:58", shown(R.id.textview_time));
        assertEquals("00:58", text(notification(1)));

        // 1 + 1 + 58 = 60 seconds, the whole one-minute session.
        pass(58);
        assertEquals("00:00", shown(R.id.textview_time));
        assertEquals("Today Session: 1", shown(R.id.textview_sessions));
        // The running notification (id 1) is gone, and the completion notice is posted under id 2.
        assertNull(notification(1));
        Notification done = notification(2);
        assertEquals("Session complete! Take a break.", text(done));
        assertEquals(1, players.size());
        assertEquals(R.raw.end, players.get(0).getSourceResId());
        assertTrue(players.get(0).isReallyPlaying());
        assertNotNull(service);
        pass(1);
        // After the 500 ms sound completes, the service has stopped itself and stopIfDone()
        // cleared the field.
        assertNull("the service stops once the sound ends", service);

        done.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void pauseFreezesTheCountAndStartGoesOnWhileASecondStartIsIgnored() {
        click(R.id.btn_play);
        pass(3);
        minutes("5");
        // The countdown is already running, so this second start and the new minutes are ignored.
        click(R.id.btn_play);
        click(R.id.btn_pause);
        // 25:00 less 3 seconds is 24:57.
        assertEquals("24:57", shown(R.id.textview_time));
        assertEquals("Paused - 24:57", text(notification(1)));
        pass(5);
        assertEquals("24:57", shown(R.id.textview_time));
        click(R.id.btn_play);
        // Counting resumes from the frozen 24:57, and 2 seconds later it shows 24:55.
        pass(2);
        assertEquals("24:55", shown(R.id.textview_time));
    }

    @Test
    public void resetStopsTheCountAndShowsTheFullLength() {
        minutes("10");
        click(R.id.btn_play);
        pass(3);
        click(R.id.btn_reset);
        assertEquals("10:00", shown(R.id.textview_time));
        // Reset also stops the service, so no further ticks arrive.
        assertNull(service);
        pass(3);
        assertEquals("10:00", shown(R.id.textview_time));
    }

    @Test
    public void presetsFillTheFieldAndResetOnlyWhileNothingRuns() {
        click(R.id.btn_15);
        assertEquals("15", shown(R.id.edittext_minutes));
        assertEquals("15:00", shown(R.id.textview_time));
        click(R.id.btn_2hr);
        assertEquals("120", shown(R.id.edittext_minutes));
        // 120 minutes are shown with an unpadded hour field as 2:00:00.
        assertEquals("2:00:00", shown(R.id.textview_time));

        click(R.id.btn_play);
        pass(2);
        click(R.id.btn_60);
        assertEquals("60", shown(R.id.edittext_minutes));
        pass(1);
        // The preset fills the field but doesn't reset the run: 2:00:00 less 3 seconds is 1:59:57.
        assertEquals("1:59:57", shown(R.id.textview_time));
    }

    @Test
    public void stopwatchCountsUpResumesAfterPauseAndResetsToZero() {
        EditText field = main.findViewById(R.id.edittext_minutes);
        main.<Switch>findViewById(R.id.switch_stopwatch).setChecked(true);
        deliver();
        assertFalse(field.isEnabled());
        assertEquals("00:00", shown(R.id.textview_time));
        click(R.id.btn_play);
        // Each stopwatch tick is posted a second after the last one ran, so ticks fall a little late.
        pass(3.5);
        // 3.5 seconds of looper time hold three late ticks, so it shows 00:03.
        assertEquals("00:03", shown(R.id.textview_time));
        click(R.id.btn_pause);
        pass(5);
        assertEquals("00:03", shown(R.id.textview_time));
        click(R.id.btn_play);
        pass(2.5);
        // Counting resumes from 00:03, and 2.5 more seconds give two ticks, 00:05.
        assertEquals("00:05", shown(R.id.textview_time));
        click(R.id.btn_reset);
        assertEquals("00:00", shown(R.id.textview_time));

        main.<Switch>findViewById(R.id.switch_stopwatch).setChecked(false);
        deliver();
        assertTrue(field.isEnabled());
        // Leaving stopwatch mode shows the countdown length taken from the field again.
        assertEquals("25:00", shown(R.id.textview_time));
    }

    @Test
    public void minutesFieldSendsTwentyFiveForEmptyOrNonNumericAndAtLeastOne() {
        minutes("");
        click(R.id.btn_reset);
        assertEquals("25:00", shown(R.id.textview_time));
        minutes("abc");
        click(R.id.btn_reset);
        assertEquals("25:00", shown(R.id.textview_time));
        minutes("0");
        click(R.id.btn_reset);
        // Input of 0 is raised to the one-minute floor.
        assertEquals("01:00", shown(R.id.textview_time));
    }

    @Test
    public void sessionCountRestartsOnANewDay() {
        // The stored day differs from today, so the stale count of 7 must not carry over.
        app.getSharedPreferences("timer_prefs", Context.MODE_PRIVATE).edit().putString("day", "20000101").putString("count", "7").apply();
        minutes("1");
        click(R.id.btn_play);
        pass(60);
        assertEquals("Today Session: 1", shown(R.id.textview_sessions));
        click(R.id.btn_play);
        pass(60);
        assertEquals("Today Session: 2", shown(R.id.textview_sessions));
    }

    @Test
    public void quoteShowsAtStartAndChangesEveryMinuteNeverRepeating() throws Exception {
        String quote = LaunchTest.awaitQuote(main);
        assertFalse(quote.isEmpty());
        // timer_quote is private, so reflection is used to run its task directly instead of
        // waiting a minute per change.
        Field task = MainActivity.class.getDeclaredField("timer_quote");
        task.setAccessible(true);
        for (int minute = 0; minute < 100; minute++) {
            ((TimerTask) task.get(main)).run();
            shadowOf(Looper.getMainLooper()).idle();
            // Java evaluates arguments left to right, so the old quote is compared before the
            // assignment stores the new one for the next round.
            assertNotEquals(quote, quote = shown(R.id.textview_quote));
        }
    }
}
