/*
 * Checks the settings screen through the same launch path a user takes. Cat choices are written to
 * the settings_prefs file, and the main screen's WebView page reflects that stored choice. The
 * main screen reloads that page on return only when the choice changed. The tests also cover the
 * settings rows: the dialogs, the mail composer with its no-app fallback, and going back.
 */
package com.zennoza.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Activity openSettings() throws Exception {
        return LaunchTest.openSettings(LaunchTest.launch().get());
    }

    private String storedCat() {
        // Null when no cat has ever been chosen.
        return app.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).getString("cat", null);
    }

    private String catPage(Activity main) {
        return shadowOf((WebView) main.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    private Intent clickRow(Activity settings, int id) {
        settings.findViewById(id).performClick();
        // Returns null when the click started no activity.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void radioButtonsStoreTheCatAndShowTheStoredOneAndTheMainScreenShowsIt() throws Exception {
        // The choice is stored before the screen opens, so the checked radio must come from
        // storage.
        app.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).edit().putString("cat", "black").apply();
        Activity settings = openSettings();
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_black)).isChecked());
        settings.findViewById(R.id.radio_white).performClick();
        assertEquals("white", storedCat());
        settings.findViewById(R.id.radio_black).performClick();
        assertEquals("black", storedCat());
        // A fresh launch reads the stored black choice and loads index1.html instead of
        // index.html.
        assertEquals("file:///android_asset/index1.html", catPage(LaunchTest.launch().get()));
    }

    @Test
    public void catPageReloadsOnReturnOnlyWhenTheChoiceChanged() throws Exception {
        ActivityController<? extends Activity> main = LaunchTest.launch();
        assertEquals("file:///android_asset/index.html", catPage(main.get()));
        Activity settings = LaunchTest.openSettings(main.get());
        // The main screen goes to the background while settings sit on top, so the later restart
        // matches a real return.
        main.pause().stop();
        settings.findViewById(R.id.radio_black).performClick();
        main.restart().resume();
        assertEquals("file:///android_asset/index1.html", catPage(main.get()));

        // about:blank serves as a marker; if the main screen reloaded on the next return, the
        // marker would be replaced.
        main.get().<WebView>findViewById(R.id.webView1).loadUrl("about:blank");
        main.pause().stop().restart().resume();
        // The choice didn't change during this cycle, so the marker page remains.
        assertEquals("about:blank", catPage(main.get()));
    }

    @Test
    public void creditsAndPrivacyRowsOpenTheirDialogs() throws Exception {
        Activity settings = openSettings();
        // The row with id linear17 opens the Credits dialog, and the row with id linear16 opens
        // the Privacy Policy dialog.
        settings.findViewById(R.id.linear17).performClick();
        assertEquals("Credits", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        settings.findViewById(R.id.linear16).performClick();
        assertEquals("Privacy Policy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void feedbackRowOpensAMailComposerWithASubject() throws Exception {
        Intent mail = clickRow(openSettings(), R.id.linear19);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The composer gets a mailto URI and a fixed subject extra.
        assertEquals("mailto:feedback@focus-study.example", mail.getData().toString());
        assertEquals("Focus Study feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackRowWithoutAMailAppTellsSoAndKeepsTheScreen() throws Exception {
        Activity settings = openSettings();
        // With activity checking on, a start that resolves to no activity throws instead of being
        // recorded, as on a device with no mail app.
        shadowOf(app).checkActivities(true);
        assertNull(clickRow(settings, R.id.linear19));
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast());
        // The failure is handled with a toast, and the settings screen isn't finished.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void backRowAndBackKeyOpenTheMainScreen() throws Exception {
        Activity settings = openSettings();
        assertEquals(MainActivity.class.getName(), clickRow(settings, R.id.linear9).getComponent().getClassName());
        // A full down and up key pair is sent, since back handling acts on the key's release.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key starts MainActivity, just as the back row does.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
