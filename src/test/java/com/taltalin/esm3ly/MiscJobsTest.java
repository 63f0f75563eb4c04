/*
 * Drives the app end to end under Robolectric against a server that AppRun.startServer starts
 * before each test. Every test begins logged out, and the shared AppRun closes its activities
 * afterwards. Push tests feed message bundles to MyGcmListenerService, then read back the posted
 * notification, the stored Notification records, the header badge and the "hasNotifications"
 * preference. Other tests reach screens through the drawer header, the navigation menu or the
 * options menu, and read server answers from the "AppDebug" log. The old-data tests write a
 * previous-version SQLite file to disk before a login so the offer dialog appears. Waits use
 * polling loops with fixed upper bounds, or app.until.
 */
package com.taltalin.esm3ly;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taltalin.esm3ly.app.StartPointActivity;
import com.taltalin.esm3ly.app.aboutScreen.AboutFragment;
import com.taltalin.esm3ly.app.episodesScreen.EpisodesFragment;
import com.taltalin.esm3ly.app.mainScreen.MainActivity;
import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.app.settingsScreen.SettingsFragment;
import com.taltalin.esm3ly.core.callbacks.GetPodcastsCallback;
import com.taltalin.esm3ly.core.dialogs.OptionsDialog;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.managers.oldDatabaseTransition.OldDatabase;
import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManagerProvider;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.Notification;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.core.services.MyGcmListenerService;
import com.taltalin.lzeezamoduleflux.core.services.MyInstanceIDListenerService;
import com.taltalin.lzeezamoduleflux.core.services.RegistrationIntentService;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.signUpScreen.SignUpActivity;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages, the notifications screen, registration, settings, night mode, About and the
 * old-data offer, each from the screen or service a user (or GCM) starts it from.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The AppRun whose activities tearDown closes; tests that start extra runs with new AppRun()
     * do not close those through this instance.
     */
    private final AppRun app = new AppRun();

    @Before
    public void setUp() {
        // Logging out before each test keeps a user saved by an earlier test from changing what
        // the header and settings show.
        AppRun.startServer();
        AppUser.logOut();
    }

    @After
    public void tearDown() {
        app.closeAll();
    }

    @Test
    public void podcastPushNotifiesSetsBadgeAndOpensEpisodes() throws Exception {
        // Two podcast pushes; the checks below expect notification id 4 to hold the later one,
        // with title and "About " description taken from the bundle.
        push("podcast", "13", "New on Star Gazers");
        push("podcast", "14", "New on Tiny Worlds");
        android.app.Notification shown = shadowOf(notifications()).getNotification(4);
        assertEquals("New on Tiny Worlds", shadowOf(shown).getContentTitle());
        assertEquals("About New on Tiny Worlds", shadowOf(shown).getContentText());
        // Index 0 of the stored records is expected to be the newest push, whose value is "14".
        assertEquals("14", Notification.fromLocal().get(0).getValue());
        assertEquals(View.VISIBLE, AppRun.header(app.start(MainActivity.class, null)).findViewById(R.id.notificationBadge).getVisibility());

        // The pending intent's saved intent is started as the same activity class with the same
        // extras, as a tap on the notification would do.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        app.start(Class.forName(open.getComponent().getClassName()).asSubclass(StartPointActivity.class), open);
        episodesShown(app.until(MainActivity.class), "Tiny Worlds #1");
        // Opening the podcast from the notification clears the badge flag.
        assertFalse(AppPreferences.getBoolean(context, "hasNotifications"));
    }

    @Test
    public void urlPushOpensTheAddressAndSetsNoBadge() {
        push("url", "https://podcasts.example/news", "Read this");
        Intent open = shadowOf(shadowOf(notifications()).getNotification(4).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://podcasts.example/news", open.getDataString());
        // A url push posts a notification but leaves the badge hidden.
        assertNotEquals(View.VISIBLE, AppRun.header(app.start(MainActivity.class, null)).findViewById(R.id.notificationBadge).getVisibility());
    }

    @Test
    public void notificationsScreenListsNewestFirstOpensRowsAndClearsBadge() throws Exception {
        push("podcast", "14", "Older");
        // Keeps the two pushes apart in time so that the newest-first order checked below cannot
        // be a tie.
        Thread.sleep(5);
        push("url", "https://podcasts.example/a", "Newer");
        MainActivity main = app.start(MainActivity.class, null);
        View badge = AppRun.header(main).findViewById(R.id.notificationBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());

        tap(main, R.id.notificationButton);
        AppRun.run(300);
        ListView list = (ListView) frame(main).getView().findViewById(R.id.contentListView);
        List<String> texts = AppRun.texts(list, new ArrayList<String>());
        // Each row yields three texts: title, description and one more. The newer row takes
        // indices 0 to 2, the older row 3 to 5, and the total is 6.
        assertEquals(Arrays.asList("Newer", "About Newer"), texts.subList(0, 2));
        assertEquals(Arrays.asList("Older", "About Older"), texts.subList(3, 5));
        assertEquals(6, texts.size());
        assertNotEquals(View.VISIBLE, badge.getVisibility());
        assertFalse(AppPreferences.getBoolean(context, "hasNotifications"));
        // Opening the screen also cancels the posted notification under id 4.
        assertNull(shadowOf(notifications()).getNotification(4));

        // Row 0 is the url push and starts a view intent; row 1 is the podcast push and opens its
        // episodes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("https://podcasts.example/a", shadowOf(main).getNextStartedActivity().getDataString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        episodesShown(main, "Tiny Worlds #1");
    }

    @Test
    public void notificationsScreenUrlThatNoAppOpensDoesNothing() {
        // An address with no scheme, which no activity resolves.
        push("url", "podcasts.example/a", "No scheme");
        MainActivity main = app.start(MainActivity.class, null);
        tap(main, R.id.notificationButton);
        AppRun.run(300);
        ListView list = (ListView) frame(main).getView().findViewById(R.id.contentListView);
        // With activity checking on, Robolectric makes startActivity throw when nothing resolves
        // the intent, so the click shows the screen handles that case and stays on notifications.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Switched back off so later steps of this test are not affected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals("notifications", ((BaseFragment) frame(main)).getOwnTag());
    }

    @Test
    public void notificationsScreenWithNoneShowsEmptyImage() {
        MainActivity main = app.start(MainActivity.class, null);
        tap(main, R.id.notificationButton);
        AppRun.run(300);
        ImageView empty = (ImageView) frame(main).getView().findViewById(R.id.emptyImageView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(R.drawable.empty_notification, shadowOf(empty.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void registrationSavesTokenThenInstallationIsSentOnce() throws Exception {
        app.start(MainActivity.class, null);
        // Starting the main screen is expected to start the registration service; its intent is
        // then run synchronously.
        Intent registration = startedService(RegistrationIntentService.class);
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // The saved "tokenid" must equal the token InstanceID returns in this environment.
        assertEquals(InstanceID.getInstance(context).getToken("", ""), AppPreferences.getString(context, "tokenid"));

        new AppRun().start(MainActivity.class, null);
        // A second start sends the installation; polls at most 100 times until
        // "isInstallationDone" is set.
        for (int i = 0; i < 100 && !AppPreferences.getBoolean(context, "isInstallationDone"); i++) {
            AppRun.run(100);
        }
        // A third start after the flag is set must send nothing more, so exactly one server reply
        // in the log shows the installation was sent once.
        new AppRun().start(MainActivity.class, null);
        AppRun.run(500);
        assertEquals(Arrays.asList("ConnectionManager Init response = [{\"status\":\"1\"}]"), serverReplies());

        // A token refresh must start registration again; startedService fails if it did not.
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        startedService(RegistrationIntentService.class);
    }

    @Test
    public void settingsSignedInSendNotificationSwitchEditProfileAndClearCache() throws Exception {
        User user = login("demouser", "demo1234");
        // Saving the logged-in user makes the settings screen show the signed-in entries.
        AppUser.saveUser(user);
        MainActivity main = app.start(MainActivity.class, null);
        SettingsFragment settings = openSettings(main);
        Preference editProfile = settings.findPreference("editProfile");
        assertEquals("demouser", editProfile.getSummary());

        settings.findPreference("allow_notifications").performClick();
        // Polls at most 100 times until the server's answer to the notification switch appears in
        // the log.
        for (int i = 0; i < 100 && serverReplies().isEmpty(); i++) {
            AppRun.run(100);
        }
        assertEquals(Arrays.asList("ConnectionManager Init response = [{\"status\":\"1\"}]"), serverReplies());
        assertTrue(AppPreferences.getBoolean(context, "allow_notifications"));

        editProfile.performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("editMode", false));

        // A file placed in the image loader's disk cache directory must be gone after the
        // clear-cache dialog is confirmed.
        File cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "cached.png");
        assertTrue(cached.createNewFile());
        settings.findPreference("clearCache").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
        assertFalse(cached.exists());
    }

    @Test
    public void settingsSignedOutHideProfileAndNotificationEntries() {
        SettingsFragment settings = openSettings(app.start(MainActivity.class, null));
        assertFalse(settings.findPreference("editProfile").isVisible());
        assertFalse(settings.findPreference("allow_notifications").isVisible());
        assertTrue(settings.findPreference("clearCache").isVisible());
    }

    @Test
    public void nightModeFlipsRestartsAndIsKeptForTheNextStart() {
        // The default night mode is process-wide static state, so the finally block resets it for
        // the tests that follow.
        try {
            final MainActivity main = app.start(MainActivity.class, null);
            tap(main, R.id.nightmode_imageview);
            // Flipping night mode recreates the screen, so the wait is for a different
            // MainActivity instance on top.
            app.until(() -> app.top() != main && app.top() instanceof MainActivity);
            assertTrue(isNight(app.top()));
            assertTrue(AppPreferences.getBoolean(context, "isNightMode"));
            // The settings list stays white, so its titles must not turn white with the night theme.
            SettingsFragment settings = openSettings((MainActivity) app.top());
            TextView title = settings.getListView().getChildAt(0).findViewById(android.R.id.title);
            assertNotEquals(Color.WHITE, title.getCurrentTextColor());

            // The default is reset first, so the night theme on the next start must come from the
            // "isNightMode" preference.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            // Marking welcome and tutorials done lets the start screen go straight to
            // MainActivity.
            AppPreferences.saveOrEditBoolean(context, "isWelcomeDone", true);
            AppPreferences.saveOrEditBoolean(context, "isTutorialsDone", true);
            AppRun next = new AppRun();
            next.start(StartPointActivity.class, null);
            assertTrue(isNight(next.until(MainActivity.class)));
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Test
    public void aboutShowsLogoOpensLinksMailAndShares() {
        MainActivity main = app.start(MainActivity.class, null);
        openDrawer(main);
        ((NavigationView) main.findViewById(R.id.menuNavigation)).getMenu().performIdentifierAction(R.id.menu_about, 0);
        AppRun.run(300);
        View about = frame(main).getView();
        assertTrue(frame(main) instanceof AboutFragment);
        assertTrue(((ImageView) about.findViewById(R.id.aboutLogoImageView)).getDrawable() != null);
        // The order of the ids matches the order of the expected hosts below.
        int[] ids = {R.id.facebookButton, R.id.twitterButton, R.id.webButton, R.id.watchAppVideoButton};
        List<String> opened = new ArrayList<>();
        for (int id : ids) {
            about.findViewById(id).performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            opened.add(view.getData().getHost());
        }
        assertEquals(Arrays.asList("www.facebook.com", "twitter.com", "sampleapp.example", "www.youtube.com"), opened);

        TextView email = (TextView) about.findViewById(R.id.emailTextView);
        email.performClick();
        // The mail intent arrives wrapped in a chooser under EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto", mail.getScheme());
        // The mailto address must be exactly the text shown on screen.
        assertEquals(email.getText().toString(), mail.getData().getSchemeSpecificPart());

        shadowOf(main).clickMenuItem(R.id.menuShare);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(context.getString(R.string.download_esm3ly_app)));
    }

    @Test
    public void oldDataAfterLoginIsSentToTheServerAndDeleted() throws Exception {
        // nanoTime gives a fresh account name, so sign-up does not collide with an account already
        // on the server.
        String name = "old" + System.nanoTime();
        User user = new User(name, "secret99");
        user.setEmail(name + "@mail.example");
        signUp(user);
        // The old database is written after sign-up and before login, so the offer appears when
        // login returns to main.
        oldDatabase();
        MainActivity main = app.start(MainActivity.class, null);
        tap(main, R.id.loginTextView);
        LoginActivity login = app.until(LoginActivity.class);
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(name);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("secret99");
        login.findViewById(R.id.loginButton).performClick();
        // Waits until login has returned to the same main screen and the offer dialog is showing.
        app.until(() -> app.top() == main && ShadowDialog.getLatestDialog() instanceof OptionsDialog);

        click(context.getString(R.string.yes_add_them));
        // Choosing yes deletes the old file by the time click returns.
        assertFalse(context.getDatabasePath(OldDatabase.DATABASE_NAME).exists());
        List<String> mine = new ArrayList<>();
        // Polls at most 50 times until the account lists two podcasts, then checks their names.
        for (int i = 0; i < 50 && mine.size() < 2; i++) {
            AppRun.run(100);
            mine = myPodcasts();
        }
        assertEquals(Arrays.asList("Book Club", "Climate Now"), mine);
    }

    @Test
    public void oldDataOfferLaterKeepsNoDeletesAndNoneOffersNothing() {
        MainActivity main = app.start(MainActivity.class, null);
        File old = context.getDatabasePath(OldDatabase.DATABASE_NAME);
        // With no old file, a completed login offers nothing.
        loginReturns(main);
        assertFalse(ShadowDialog.getLatestDialog() instanceof OptionsDialog);
        assertFalse(old.exists());

        oldDatabase();
        loginReturns(main);
        // "Later" keeps the file, so the next login offers again; "no" then deletes it.
        click(context.getString(R.string.later));
        assertTrue(old.exists());
        loginReturns(main);
        click(context.getString(R.string.no_delete_old_data));
        assertFalse(old.exists());
    }

    /**
     * Builds the message bundle with the keys alert, description, value and type, and hands it to
     * a newly set-up listener service.
     */
    private void push(String type, String value, String title) {
        Bundle data = new Bundle();
        data.putString("alert", title);
        data.putString("description", "About " + title);
        data.putString("value", value);
        data.putString("type", type);
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("sender", data);
    }

    /** The next service started of that class (the player's service may come first). */
    private static Intent startedService(Class<?> service) {
        // Takes started services off the queue, skipping those of other classes, until a match is
        // found or the queue is empty. Skipped intents are consumed and cannot be read again.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(service.getName())));
        assertTrue(service.getSimpleName() + " started", intent != null);
        return intent;
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Opens the drawer at once (its animation only runs while views are drawn). */
    private static void openDrawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
    }

    /** Opens the drawer and taps a button of its header. */
    private static void tap(MainActivity main, int id) {
        openDrawer(main);
        AppRun.header(main).findViewById(id).performClick();
    }

    private static Fragment frame(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    private void episodesShown(final MainActivity main, final String title) {
        app.until(() -> frame(main) instanceof EpisodesFragment
                && AppRun.texts(frame(main).getView(), new ArrayList<String>()).contains(title));
    }

    private static SettingsFragment openSettings(MainActivity main) {
        tap(main, R.id.settingsButton);
        AppRun.run(300);
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("settings");
    }

    private static boolean isNight(android.app.Activity activity) {
        // Compares only the night bits of uiMode.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** What the podcast host answered, as OwnConnectionManager logs it (installation, notification switch). */
    private static List<String> serverReplies() {
        List<String> replies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppDebug")) {
            // Only connection-init answers count; each is trimmed before it is compared.
            if (item.msg.startsWith("ConnectionManager Init response")) {
                replies.add(item.msg.trim());
            }
        }
        return replies;
    }

    /** The previous version's database: two subscriptions and one favourite. */
    private void oldDatabase() {
        File file = context.getDatabasePath(OldDatabase.DATABASE_NAME);
        // The databases directory may not exist yet in a fresh environment, and
        // openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE subscriptions (podcast_id TEXT)");
        db.execSQL("CREATE TABLE favorites (episode_id TEXT)");
        db.execSQL("INSERT INTO subscriptions VALUES ('15'), ('16')");
        db.execSQL("INSERT INTO favorites VALUES ('27')");
        db.close();
    }

    /** The header's login, answered as a completed login. */
    private static void loginReturns(MainActivity main) {
        tap(main, R.id.loginTextView);
        // Answers the started login activity with RESULT_OK and no data, standing in for a
        // completed login without running LoginActivity.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
        AppRun.run(200);
    }

    /**
     * Finds a dialog button by its exact text inside buttonsContainer, clicks it, then lets queued
     * work run. It throws an AssertionError if no button matches.
     */
    private static void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.buttonsContainer);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(text)) {
                buttons.getChildAt(i).performClick();
                AppRun.run(100);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private User login(String name, String password) {
        // The cast expects a successful login to yield a User.
        return (User) AppRun.account(c -> LoginManagerProvider.getNewLoginManager(context).login(new User(name, password), c));
    }

    private void signUp(User user) {
        // Sign-up must yield a User; any other result fails the test.
        assertTrue(AppRun.account(c -> LoginManagerProvider.getNewLoginManager(context).signUp(user, c)) instanceof User);
    }

    /**
     * A CompletableFuture turns the callback into a return value. An error completes with an empty
     * list so the caller's polling retries, and get throws TimeoutException after 10 seconds with
     * no answer.
     */
    private List<String> myPodcasts() throws Exception {
        final CompletableFuture<List<String>> result = new CompletableFuture<>();
        ConnectionManagerProvider.getNewConnectionManager(context).getMyPodcasts(0, Filter.PODCAST_NAME, new GetPodcastsCallback() {
            @Override
            public void onGetPodcastsDone(List<Podcast> podcastList) {
                List<String> names = new ArrayList<>();
                for (Podcast podcast : podcastList) {
                    names.add(podcast.getPodcastName());
                }
                result.complete(names);
            }

            @Override
            public void onError(String message) {
                result.complete(new ArrayList<String>());
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
