/*
 * Runs the app's connection and login managers against a local server under Robolectric, so the
 * app's resources and application context are real. Each test starts one manager call and blocks
 * on a CompletableFuture that the call's callback completes, with the result on success or the
 * message string on error. setUp starts the server through AppRun and builds fresh managers for
 * every test. The podcasts helper reduces a GetPodcastsCallback result to the podcast names, so
 * tests compare plain string lists.
 */
package com.taltalin.esm3ly;

import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.core.callbacks.GetPodcastsCallback;
import com.taltalin.esm3ly.core.callbacks.SubscribeCallback;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManager;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManagerProvider;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.utils.SecurityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's own managers (as the app gets them from their providers) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    private ConnectionManager connection;
    private LoginManager login;

    @Before
    public void setUp() {
        AppRun.startServer();
        // Clears any current user, such as the one the subscription test saves with
        // AppUser.saveUser, before the managers are built for the next test.
        AppUser.logOut();
        connection = ConnectionManagerProvider.getNewConnectionManager(RuntimeEnvironment.getApplication());
        login = LoginManagerProvider.getNewLoginManager(RuntimeEnvironment.getApplication());
    }

    /** What the app's cipher encrypts, it decrypts to the same text. */
    @Test
    public void cipherGivesBackTheTextItEncrypted() {
        SecurityUtils security = new SecurityUtils();
        assertEquals("[{\"status\":1}]", security.decrypt(security.encrypt("[{\"status\":1}]")));
    }

    @Test
    public void catalogueIsPagedAndOrdered() throws Exception {
        // Page 0 and page 1 of category "1", ordered by podcast name: the first page holds 10
        // names and the second the two that remain.
        List<String> first = podcasts(c -> connection.getPodcasts(0, "1", Filter.PODCAST_NAME, c));
        List<String> second = podcasts(c -> connection.getPodcasts(1, "1", Filter.PODCAST_NAME, c));
        assertEquals(10, first.size());
        assertEquals("AI Explained", first.get(0));
        List<String> sorted = new ArrayList<>(first);
        // A null comparator sorts by String's natural order, so the page must already be in that
        // order.
        sorted.sort(null);
        assertEquals(sorted, first);
        assertEquals(Arrays.asList("The Startup Hour", "Web Builders"), second);
    }

    @Test
    public void keywordSearchFindsMatchingPodcasts() throws Exception {
        // The keyword is lower case and the expected list has one name, so any other podcast
        // matching "cloud" would fail the test.
        assertEquals(Arrays.asList("Cloud Notes"), podcasts(c -> connection.searchPodcasts(0, "cloud", "1", c)));
    }

    @Test
    public void subscribedPodcastIsInUserSubscriptions() throws Exception {
        // The nanoTime suffix keeps the username and email unique, since sign-up refuses an email
        // that is already registered, as the last test shows.
        User user = appUser("sub" + System.nanoTime());
        // The signed-up user becomes the app's current user before subscribing.
        AppUser.saveUser((User) AppRun.account(c -> login.signUp(user, c)));
        CompletableFuture<Object> done = new CompletableFuture<>();
        // Both callbacks complete the same future, so when the call fails, the assertion below
        // shows the server's message in place of "done".
        connection.subscribe("14", new SubscribeCallback() {
            @Override
            public void onSubscribeDone() {
                done.complete("done");
            }

            @Override
            public void onError(String message) {
                done.complete(message);
            }
        });
        assertEquals("done", done.get(10, TimeUnit.SECONDS));
        // Podcast "14" must now be the only entry in this user's subscriptions.
        assertEquals(Arrays.asList("Tiny Worlds"), podcasts(c -> connection.getMyPodcasts(0, Filter.PODCAST_NAME, c)));
    }

    @Test
    public void registerThenLoginAndRegisterAgain() throws Exception {
        String name = "acc" + System.nanoTime();
        User registered = (User) AppRun.account(c -> login.signUp(appUser(name), c));
        // parseInt throws if the returned id is not numeric, which also fails the test.
        assertTrue(Integer.parseInt(registered.getUserId()) > 1);

        // Same name and the "secret99" password that appUser set, so the login must return the
        // same user id and email.
        Object loggedIn = AppRun.account(c -> login.login(new User(name, "secret99"), c));
        assertEquals(registered.getUserId(), ((User) loggedIn).getUserId());
        assertEquals(name + "@mail.example", ((User) loggedIn).getEmail());

        // A wrong password arrives through onError as the app's localized message.
        Object wrong = AppRun.account(c -> login.login(new User(name, "nope"), c));
        assertEquals(str(R.string.username_or_password_is_wrong), wrong);

        // A new username with an email already taken must be refused with the email_exist message.
        User again = appUser(name + "x");
        again.setEmail(name + "@mail.example");
        assertEquals(str(R.string.email_exist), AppRun.account(c -> login.signUp(again, c)));
    }

    private static User appUser(String name) {
        User user = new User(name, "secret99");
        user.setEmail(name + "@mail.example");
        return user;
    }

    /**
     * Resolves a string resource through the Robolectric application, so expected messages match
     * whatever the app shows.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Lets a lambda start a manager call that completes the given future.
     */
    private interface Call {
        void start(CompletableFuture<Object> result);
    }

    /** Waits for a manager's callback: the result on success, the message on error. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Call call) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        call.start(result);
        // Waits at most 10 seconds and throws TimeoutException if neither callback runs. The
        // unchecked cast assumes the caller knows which type the callback delivered.
        return (T) result.get(10, TimeUnit.SECONDS);
    }

    /** The names of the podcasts a manager call returns (or its error message). */
    private static List<String> podcasts(final PodcastsCall call) throws Exception {
        Object result = await(f -> call.start(new GetPodcastsCallback() {
            @Override
            public void onGetPodcastsDone(List<Podcast> podcastList) {
                f.complete(podcastList);
            }

            @Override
            public void onError(String message) {
                f.complete(message);
            }
        }));
        List<String> names = new ArrayList<>();
        // An onError reply completes the future with a String, so this cast throws
        // ClassCastException and the test fails here.
        for (Object podcast : (List<?>) result) {
            names.add(((Podcast) podcast).getPodcastName());
        }
        return names;
    }

    /**
     * A manager call that takes a GetPodcastsCallback, so podcasts can wrap paging, search and
     * subscription calls alike.
     */
    private interface PodcastsCall {
        void start(GetPodcastsCallback callback);
    }
}
