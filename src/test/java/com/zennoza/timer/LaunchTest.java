/*
 * Drives the app under Robolectric the way a device launcher would. It resolves the launcher
 * intent, builds and sets up that activity, and then reaches settings through the main screen's
 * icon. The static helpers launch, openSettings and awaitQuote are shared with the other test
 * classes, so every test starts from the same launched main screen. The single test checks the
 * launched screen's default time, quote and cat page, and the settings title.
 */
package com.zennoza.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts the activity that the manifest's launcher entry names, as Android does. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager, so the test follows whatever the
        // manifest declares; with no launcher entry the intent is null and the next line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and usable.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Opens the settings screen with the main screen's settings icon. */
    static Activity openSettings(Activity main) {
        main.findViewById(R.id.imageview3).performClick();
        // The click only records the intent without starting anything, so the activity is built by
        // hand on the next line.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    /** Waits for the quote timer's first run (100 ms on its own thread), then runs the UI thread's work. */
    static String awaitQuote(Activity activity) throws InterruptedException {
        TextView quote = activity.findViewById(R.id.textview_quote);
        // This polls for up to 100 rounds of 50 ms, about five seconds of real time, and stops as
        // soon as text appears; on timeout it returns an empty string.
        for (int i = 0; i < 100 && quote.getText().length() == 0; i++) {
            Thread.sleep(50);
            // The quote is set by work the timer thread posts to the main looper, so the looper
            // must be idled before the text can change.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return String.valueOf(quote.getText());
    }

    @Test
    public void launcherEntryOpensMainScreenAndSettingsIconOpensSettings() throws Exception {
        Activity main = launch().get();
        assertEquals(MainActivity.class, main.getClass());
        // With nothing typed, the screen shows the default length of 25 minutes.
        assertEquals("25:00", ((TextView) main.findViewById(R.id.textview_time)).getText().toString());
        assertFalse(awaitQuote(main).isEmpty());
        assertEquals("file:///android_asset/index.html", shadowOf((WebView) main.findViewById(R.id.webView1)).getLastLoadedUrl());

        assertEquals("Settings", ((TextView) openSettings(main).findViewById(R.id.textview2)).getText().toString());
    }
}
