/*
 * Checks three framework pieces under Robolectric with native graphics. A test screen's action
 * must reach its fragment through the store, which is checked by reading the "FluxTest" log tag.
 * Unset preference keys must read as defaults, and settings clicks must write the keys the app
 * reads. The page indicator's drawn dots must follow the tutorials pager, which is checked by
 * rendering the view to a bitmap and scanning its pixels.
 */
package com.taltalin.esm3ly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;

import com.taltalin.esm3ly.app.TestScreenActivity.TestActionCreator;
import com.taltalin.esm3ly.app.TestScreenActivity.TestActivity;
import com.taltalin.esm3ly.app.settingsScreen.SettingsFragment;
import com.taltalin.lzeezamoduleflux.tutorialsScreen.TutorialsActivity;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.views.PageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The framework parts the start rests on: the flux round trip, the preference defaults and the
 * page indicator.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkTest {

    /**
     * The test screen's fragment sends an action; its store keeps the value and tells the fragment,
     * also after the screen went to the background and came back.
     */
    @Test
    public void testScreenRoundTripReachesTheFragment() {
        // setup() takes the activity through create, start and resume, so the fragment's first
        // event has already been sent when the log is checked.
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        AppRun.run(200);
        assertTrue(fluxLogs().toString(), fluxLogs().contains("onViewChangeEvent = done"));

        // A full background and foreground cycle, so the second round trip shows that the store
        // still reaches the fragment after the activity was stopped and restarted.
        controller.pause().stop().restart().start().resume();
        // Without this clear, the "done" entry from the first round would satisfy the second
        // assertion on its own.
        ShadowLog.clear();
        // The action creator is read by reflection from the field "mActionsCreator", so renaming
        // that field breaks this test only at run time.
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentByTag("testfragment");
        ((TestActionCreator) ReflectionHelpers.getField(fragment, "mActionsCreator")).reciveEvent();
        AppRun.run(200);
        assertTrue(fluxLogs().toString(), fluxLogs().contains("onViewChangeEvent = done"));
    }

    /**
     * Keeps only the message text of "FluxTest" entries, in log order; the result is an empty list
     * when nothing was logged.
     */
    private static List<String> fluxLogs() {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FluxTest")) {
            logs.add(item.msg);
        }
        return logs;
    }

    /** Unset keys read as "0", false and 0; the settings screen writes the prefs the app reads. */
    @Test
    public void preferencesDefaultAndSettingsShareThem() {
        Context context = RuntimeEnvironment.getApplication();
        // Unset keys are read before any screen runs; this relies on a fresh preferences store for
        // each test.
        assertEquals("0", AppPreferences.getString(context, "tokenid"));
        assertFalse(AppPreferences.getBoolean(context, "wifiOnly"));
        assertEquals(0, AppPreferences.getInt(context, "current"));

        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, settings).commitNow();
        // Each click turns an unset, false preference on, so the read right after it must return
        // true.
        for (String key : new String[]{"wifiOnly", "autoNext"}) {
            Preference preference = settings.findPreference(key);
            preference.performClick();
            assertTrue(key, AppPreferences.getBoolean(context, key));
        }
    }

    /** The dots follow the count (0 included) and the pager's page on the tutorials screen. */
    @Test
    public void pageIndicatorFollowsItsPager() {
        TutorialsActivity tutorials = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        AppRun.run(200);
        PageIndicator indicator = (PageIndicator) tutorials.findViewById(R.id.pagesIndicatorView);
        // Right after setup the tutorials show five pages with the first one selected.
        assertEquals("5 dots, 0 selected", dots(indicator));
        tutorials.findViewById(R.id.nextButton).performClick();
        AppRun.run(200);
        assertEquals("5 dots, 1 selected", dots(indicator));
        // With zero dots nothing is drawn, so the scan counts none and selected keeps its starting
        // value of -1.
        indicator.setTotalNoOfDots(0);
        assertEquals("0 dots, -1 selected", dots(indicator));
    }

    /** Draws the indicator and reads its middle row: how many dots, which one in the accent colour. */
    private static String dots(PageIndicator indicator) {
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        int accent = ContextCompat.getColor(indicator.getContext(), com.taltalin.lzeezamoduleflux.R.color.colorAccent);
        int count = 0;
        int selected = -1;
        // inDot records whether the previous pixel was drawn, so each run of drawn pixels counts
        // as one dot; a row of empty, dot, dot, empty, accent, accent gives count 2 and selected
        // 1.
        boolean inDot = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
            if (pixel != 0 && !inDot) {
                count++;
            }
            // The selected index is the index of the current run, count - 1; a later accent pixel
            // would override an earlier one.
            if (pixel == accent) {
                selected = count - 1;
            }
            inDot = pixel != 0;
        }
        return count + " dots, " + selected + " selected";
    }
}
