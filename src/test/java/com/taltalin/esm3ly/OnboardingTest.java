/*
 * Drives the app's first start under Robolectric, from StartPointActivity through the splash, the
 * welcome pager, the tutorials pager and on to MainActivity, and also checks how
 * AppLocationManager answers when no location is available. Which screen the start point reaches
 * depends on the preference flags isWelcomeDone and isTutorialsDone. The screens themselves write
 * those flags, and the tests either set them up front or assert on them afterwards. Each test
 * moves forward by waiting with app.until for an activity class or a condition, then clicking or
 * typing into views by id. setUp starts AppRun's server and logs the user out; tearDown closes
 * every activity AppRun tracks and resets the process-wide night mode, so no state carries into
 * the next test.
 */
package com.taltalin.esm3ly;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.taltalin.esm3ly.app.StartPointActivity;
import com.taltalin.esm3ly.app.mainScreen.MainActivity;
import com.taltalin.lzeezamoduleflux.core.managers.AppLocationManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.splashScreen.SplashActivity;
import com.taltalin.lzeezamoduleflux.tutorialsScreen.TutorialsActivity;
import com.taltalin.lzeezamoduleflux.utils.AppLanguage;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.welcomeScreen.Welcome;
import com.taltalin.lzeezamoduleflux.welcomeScreen.WelcomeActivity;
import com.taltalin.lzeezamoduleflux.welcomeScreen.WelcomePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.taltalin.esm3ly.AppRun.click;
import static com.taltalin.esm3ly.AppRun.text;
import static com.taltalin.esm3ly.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first start: splash routing, the welcome pages and the tutorials, from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The Robolectric application. Its preferences and resource strings are read and written
     * directly by the assertions.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Keeps track of the activities the test starts. JUnit builds a new test instance for each
     * test method, so each test gets a fresh one.
     */
    private final AppRun app = new AppRun();

    @Before
    public void setUp() {
        // The returned address is not needed here. The server only has to be running before any
        // screen makes a request.
        AppRun.startServer();
        // Writes the Robolectric application into FacebookSdk's static applicationContext field by
        // reflection, so screens that reach the SDK find a context.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "applicationContext", ctx);
        // The logged-in user is shared state, so every test begins logged out; the welcome test's
        // login and the IsLoginUser check depend on this.
        AppUser.logOut();
    }

    @After
    public void tearDown() {
        // Activities still open from one test would otherwise still be on top when the next test
        // calls app.top().
        app.closeAll();
        // The default night mode is static on AppCompatDelegate. The first test turns it on
        // through isNightMode, and without this reset later tests would inherit it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void splashRoutesToWhatIsLeftThenToMain() {
        // With no flags saved, the start point routes to the welcome screen.
        app.start(StartPointActivity.class, null);
        app.until(WelcomeActivity.class);
        app.closeAll();

        // Once welcome is marked done, the same start goes to the tutorials instead. Skipping them
        // sets isTutorialsDone and opens MainActivity.
        AppPreferences.saveOrEditBoolean(ctx, "isWelcomeDone", true);
        app.start(StartPointActivity.class, null);
        TutorialsActivity tutorials = app.until(TutorialsActivity.class);
        click(tutorials, R.id.skipButton);
        app.until(MainActivity.class);
        assertTrue(AppPreferences.getBoolean(ctx, "isTutorialsDone"));
        app.closeAll();

        // With both flags and isNightMode set, the splash must go straight to MainActivity and
        // apply night mode first.
        AppPreferences.saveOrEditBoolean(ctx, "isNightMode", true);
        app.start(StartPointActivity.class, null);
        // This waits for whatever comes after the start and splash screens, not for MainActivity
        // itself. A wrong destination, such as the welcome screen, then fails the assertion below
        // instead of timing out.
        app.until(() -> !(app.top() instanceof StartPointActivity || app.top() instanceof SplashActivity));
        assertTrue(app.top() instanceof MainActivity);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The saved app language must equal the language of the JVM's default locale after this
        // start.
        assertEquals(AppLanguage.getLanguage(ctx), Locale.getDefault().getLanguage());
    }

    @Test
    public void podcastLinkOpensTheMainScreenWithoutTheSplash() {
        // A link intent carrying openPodcast and a podcastId, as a shared podcast link would
        // bring.
        Intent link = new Intent(ctx, StartPointActivity.class).putExtra("openPodcast", true).putExtra("podcastId", "1");
        StartPointActivity start = app.start(StartPointActivity.class, link);
        // The start point finishes at once instead of showing the splash.
        assertTrue(start.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes each intent as it reads it, so a second null proves
        // exactly one activity was started.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void welcomePagesAskPermissionsOfferLoginAndOpenTutorials() {
        app.start(StartPointActivity.class, null);
        WelcomeActivity welcome = app.until(WelcomeActivity.class);
        // Reaching the welcome screen has already recorded the first visit.
        assertTrue(AppPreferences.getBoolean(ctx, "VisitFirstTime"));
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.contentViewPager);
        // Six pages, indexed 0 to 5: get started, location, storage, contacts, login and the
        // closing page.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(ctx.getString(R.string.get_started), text(welcome, R.id.nextButton));
        // Get started moves to page 1, the location permission page.
        click(welcome, R.id.nextButton);

        // Location: Accept asks for the group; the answer moves on.
        assertEquals(ctx.getString(R.string.accept), text(welcome, R.id.nextButton));
        assertEquals(ctx.getString(R.string.permission), text(welcome, R.id.centeredTitleTextView));
        click(welcome, R.id.nextButton);
        // The location request uses request code 1. Granting it moves the pager to page 2.
        answerPermissions(welcome, 1, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        assertEquals(2, pager.getCurrentItem());
        // Storage: Skip moves on without asking.
        click(welcome, R.id.skipButton);
        // Skip moves from storage (page 2) to contacts (page 3) without any permission request,
        // which would otherwise be waiting for answerPermissions.
        assertEquals(3, pager.getCurrentItem());
        // Contacts, the last permission page: leaving it marks the welcome done.
        click(welcome, R.id.nextButton);
        // The contacts request uses code 4 and is denied here. A denial still moves on, and the
        // flag is written asynchronously, so the test waits for it.
        answerPermissions(welcome, 4, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_DENIED);
        app.until(() -> AppPreferences.getBoolean(ctx, "isWelcomeDone"));

        // Create profile: a successful login moves to the thank-you page.
        assertEquals(ctx.getString(R.string.login), text(welcome, R.id.centeredTitleTextView));
        // On the login page the login button bar replaces the Next button.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.loginButtonsBar).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.nextButton).getVisibility());
        click(welcome, R.id.loginButton);
        LoginActivity login = app.until(LoginActivity.class);
        type(login, R.id.usernameEditText, "demouser");
        type(login, R.id.passwordEditText, "demo1234");
        click(login, R.id.loginButton);
        // The test waits for both the return from LoginActivity and the pager reaching its last
        // page (5), because the pager moves only after the login result comes back.
        app.until(() -> app.top() == welcome && pager.getCurrentItem() == 5);
        assertEquals(ctx.getString(R.string.have_fun), text(welcome, R.id.skipButton));
        // The indicator keeps its selected dot in a private field, read by reflection; it must
        // follow the pager to 5.
        assertEquals(5, (int) ReflectionHelpers.getField(welcome.findViewById(R.id.pagesIndicatorView), "selectedDot"));

        click(welcome, R.id.skipButton);
        TutorialsActivity tutorials = app.until(TutorialsActivity.class);
        click(tutorials, R.id.skipButton);
        MainActivity main = app.until(MainActivity.class);
        // Logging in through the welcome flow leaves IsLoginUser set once MainActivity is open.
        assertTrue(AppPreferences.getBoolean(ctx, "IsLoginUser"));
        // MainActivity opens on the categories screen.
        assertEquals(ctx.getString(R.string.categories), text(main, R.id.centeredTitleTextView));
    }

    /** A new welcome list shows on the pages the pager already holds. */
    @Test
    public void welcomePagerShowsANewList() {
        // Started directly, without the start point, so the pager still holds its built-in list.
        WelcomeActivity welcome = app.start(WelcomeActivity.class, null);
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.contentViewPager);
        WelcomePagerAdapter adapter = (WelcomePagerAdapter) pager.getAdapter();
        // Reuses the first page's icon so the replacement Welcome has a drawable that exists.
        int icon = adapter.getWelcomes().get(0).getIconId();
        adapter.setWelcomes(new ArrayList<>(Arrays.asList(new Welcome(icon, "New title", "New text"))));
        // Gives queued work 100 ms to apply the new list before the page is read.
        AppRun.run(100);
        // Asks the adapter for position 0 of the pager, which gives the fragment already shown
        // there, then reads its view.
        View shown = ((Fragment) adapter.instantiateItem(pager, 0)).getView();
        assertEquals("New title", text(shown, R.id.welcomeTitleTextView));
    }

    /**
     * With no fix and no last known location, a second request within three seconds gets one
     * null result, on the main thread.
     */
    @Test
    public void locationWithoutAFixAnswersTheLatestRequestOnceOnTheMainThread() throws Exception {
        // Clears the singleton so the manager is built again with this test's permission and
        // provider state.
        ReflectionHelpers.setStaticField(AppLocationManager.class, "instance", null);
        // The permission is granted and GPS is enabled, but no location is ever set, so there is
        // neither a current nor a last known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The activity is only built, not created; it is passed along just as the requester.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A thread-safe list, because an answer could arrive from a thread other than the test's.
        final List<String> answers = new CopyOnWriteArrayList<>();
        AppLocationManager.getInstance().getLocation(activity, locationAnswer("first", answers));
        // The second request comes 1 s after the first, while the first is still waiting.
        Thread.sleep(1000);
        AppLocationManager.getInstance().getLocation(activity, locationAnswer("second", answers));
        // These are real sleeps, not looper time. With the second request at 1 s and the sleep
        // ending at 4.5 s, three seconds have passed since the second request.
        Thread.sleep(3500);
        // Runs the main looper so an answer posted to it is delivered before the assertion.
        AppRun.run(100);
        // The first request never answers; the second answers once, with a null location, on the
        // main looper.
        assertEquals(Arrays.asList("second null main"), answers);
    }

    /**
     * Each answer is recorded as one string: the request's name, the location (a null prints as
     * "null") and "main" or "other" for the calling looper. An error is recorded as "name error",
     * so any error breaks the list comparison.
     */
    private static AppLocationManager.LocationResult locationAnswer(final String name, final List<String> answers) {
        return new AppLocationManager.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                answers.add(name + " " + location + " " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "other"));
            }

            @Override
            public void onError() {
                answers.add(name + " error");
            }
        };
    }

    @Test
    public void tutorialsPageForwardAndBackThenFinish() {
        // Only welcome is marked done, so the start point routes to the tutorials.
        AppPreferences.saveOrEditBoolean(ctx, "isWelcomeDone", true);
        app.start(StartPointActivity.class, null);
        TutorialsActivity tutorials = app.until(TutorialsActivity.class);
        ViewPager pager = (ViewPager) tutorials.findViewById(R.id.contentViewPager);
        // Five pages, matched one to one with the five description strings below.
        assertEquals(5, pager.getAdapter().getCount());
        int[] texts = {R.string.tutorial_text_1, R.string.tutorial_text_2, R.string.tutorial_text_3, R.string.tutorial_text_4, R.string.tutorial_text_5};
        for (int page = 0; page < 5; page++) {
            // Lets the page that Next just selected be created before its view is read.
            AppRun.run(100);
            View shown = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
            assertEquals(ctx.getString(texts[page]), ((TextView) shown.findViewById(R.id.descriptionTexView)).getText().toString());
            assertTrue(((android.widget.ImageView) shown.findViewById(R.id.tutorialImageView)).getDrawable() != null);
            // Back is hidden only on the first page.
            assertEquals(page == 0 ? View.INVISIBLE : View.VISIBLE, tutorials.findViewById(R.id.backButton).getVisibility());
            // No Next on the last page inside the loop, because there Next reads Finish and would
            // end the tutorials early.
            if (page < 4) {
                click(tutorials, R.id.nextButton);
            }
        }
        // The fifth page: Next reads Finish and Skip is hidden; Back steps back.
        assertEquals(4, pager.getCurrentItem());
        assertEquals(ctx.getString(R.string.finish), text(tutorials, R.id.nextButton));
        assertEquals(View.INVISIBLE, tutorials.findViewById(R.id.skipButton).getVisibility());
        click(tutorials, R.id.backButton);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(ctx.getString(R.string.next), text(tutorials, R.id.nextButton));
        // Stepping back from the last page has not marked the tutorials done.
        assertFalse(AppPreferences.getBoolean(ctx, "isTutorialsDone"));
        // The first Next goes from page 3 to 4; the second is Finish, which sets isTutorialsDone
        // and finishes with RESULT_OK before MainActivity opens.
        click(tutorials, R.id.nextButton);
        click(tutorials, R.id.nextButton);
        assertTrue(AppPreferences.getBoolean(ctx, "isTutorialsDone"));
        assertEquals(Activity.RESULT_OK, shadowOf(tutorials).getResultCode());
        app.until(MainActivity.class);
    }

    /** The system's answer to the permission request the page made, delivered as the system does. */
    private static void answerPermissions(Activity activity, int requestCode, String expected, int result) {
        // Android's permission request starts an activity for a result. The shadow hands back that
        // pending start, whose request code must match the page's request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The requested permission names travel in this extra. The expected permission only has to
        // be among them, so a page may ask for a whole group.
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.asList(names).contains(expected));
        // Every requested name gets the same answer, granted or denied.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Delivering this result through the activity's result dispatch reaches
        // onRequestPermissionsResult with the names and results arrays, which is how the page sees
        // the answer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

}
