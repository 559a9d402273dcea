/*
 * Robolectric tests of the start flow between MainActivity, the CoverActivity tour, CreditActivity
 * and the settings fragment. The shared state is the "view_intro" flag in PrefStore. home() sets
 * it before building the home so that the home stays open, and introSeen() reads it after tour
 * actions. Tests act through clicks and back presses, then read the intent each activity started
 * instead of following it. A test that needs the target builds that activity from the intent
 * itself.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evmelio.photo.surgery.guide.PrefStore;
import com.fitness.model.shaper.body.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * Reads the flag through a new PrefStore on the application context, so it sees what any
     * activity wrote.
     */
    private static boolean introSeen() {
        return new PrefStore(RuntimeEnvironment.getApplication()).getBoolean("view_intro");
    }

    private static MainActivity home() {
        // Writing the flag first makes MainActivity behave as on a later run. Without it,
        // firstRunOpensTourAndLeavesHome shows the home forwards to the tour and finishes.
        new PrefStore(RuntimeEnvironment.getApplication()).putBoolean("view_intro", true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each tap shows the next page, so nextTaps = n leaves page n + 1 on screen, for example 2
     * taps for page 3. fromInfor false is the first-launch path; the home's tour button sends
     * true.
     */
    private static CoverActivity tour(boolean fromInfor, int nextTaps) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CoverActivity.class)
                .putExtra(CoverActivity.EXTRA_FROM_INFOR, fromInfor);
        CoverActivity a = Robolectric.buildActivity(CoverActivity.class, i).setup().get();
        for (int n = 0; n < nextTaps; n++) {
            a.findViewById(R.id.cover_tv_next).performClick();
        }
        return a;
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so a second call on the same activity
     * returns the following one, or null once none are left.
     */
    private static String startedClass(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstRunOpensTourAndLeavesHome() {
        // No flag is written here, so this launch is a first run.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(CoverActivity.class.getName(), startedClass(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void nextThroughSevenPagesEndsTourWithOk() {
        // Six taps reach the last of the seven pages, where the next button shows the platform OK
        // label and nothing has been started or recorded yet.
        CoverActivity a = tour(false, 6);
        TextView next = a.findViewById(R.id.cover_tv_next);
        assertEquals(a.getString(android.R.string.ok), next.getText().toString());
        assertFalse(introSeen());
        assertNull(startedClass(a));
        // Only this final tap records the flag, starts the home and finishes the tour.
        next.performClick();
        assertTrue(introSeen());
        assertEquals(MainActivity.class.getName(), startedClass(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backRecordsIntroFromPageFourOn() {
        // Back on page 3 goes home without recording the flag; from page 4 on, back records it.
        CoverActivity onPage3 = tour(false, 2);
        onPage3.onBackPressed();
        assertFalse(introSeen());
        // The intent is kept so the home can be built from it below.
        Intent toHome = shadowOf(onPage3).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
        // The home shows although the tour is unseen, so back leaves the tour.
        assertFalse(Robolectric.buildActivity(MainActivity.class, toHome).setup().get().isFinishing());
        CoverActivity onPage4 = tour(false, 3);
        onPage4.onBackPressed();
        assertTrue(introSeen());
        assertEquals(MainActivity.class.getName(), startedClass(onPage4));
    }

    @Test
    public void tourFromHomeOnlyCloses() {
        MainActivity main = home();
        main.findViewById(R.id.main_btn_tour).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertTrue(i.getBooleanExtra(CoverActivity.EXTRA_FROM_INFOR, false));
        // home() set the flag to true, so it is cleared here; the final introSeen() check then
        // shows that neither close path wrote it.
        new PrefStore(main).putBoolean("view_intro", false);
        CoverActivity done = Robolectric.buildActivity(CoverActivity.class, i).setup().get();
        // Six taps reach the last page and the seventh is the OK tap, which only finishes this
        // activity when it was opened from the home.
        for (int n = 0; n < 7; n++) {
            done.findViewById(R.id.cover_tv_next).performClick();
        }
        assertTrue(done.isFinishing());
        CoverActivity back = tour(true, 4);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertNull(startedClass(done));
        assertNull(startedClass(back));
        assertFalse(introSeen());
    }

    @Test
    public void creditsShowCreditText() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.main_btn_credits).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        CreditActivity credits = Robolectric.buildActivity(CreditActivity.class, i).setup().get();
        String expected;
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // asset as one token.
        try (InputStream is = credits.getAssets().open("credit.txt")) {
            expected = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
        }
        assertTrue(expected.contains("Glide"));
        assertEquals(expected, ((TextView) credits.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void settingsSummaryShowsChosenEntryLabel() {
        // commit() stores the value before the home is built, so the settings screen reads "1600"
        // when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_list_set_res", "1600").commit();
        MainActivity main = home();
        main.findViewById(R.id.main_btn_settings).performClick();
        // Runs pending main-looper work so the fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager()
                .findFragmentById(R.id.main_settings_container);
        ListPreference pref = (ListPreference) settings.findPreference("key_list_set_res");
        assertEquals("Large (1600 px)", pref.getSummary().toString());
        // Calling the change listener directly must accept "2048" and reset the summary to that
        // entry's label.
        assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, "2048"));
        assertEquals("Extra large (2048 px)", pref.getSummary().toString());
    }
}
