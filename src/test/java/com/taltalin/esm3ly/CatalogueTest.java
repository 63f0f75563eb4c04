/*
 * Drives the main screen end to end through AppRun. Each test opens MainActivity, either directly,
 * with push-style extras or from a view link, then acts through the drawer, toolbar menu, list
 * rows, dialogs and pull-to-refresh, and waits with app.until on what the list, title or empty
 * image shows. Network state is switched through Robolectric's ConnectivityManager shadow, and the
 * server through the esm3ly.server property, which tearDown restores. Server-side subscriptions
 * are read back through the app's ConnectionManager, and each sign-in registers a fresh user
 * through the LoginManager. Helpers read rows by their model type, skip header and footer
 * positions, and find dialog buttons by their label.
 */
package com.taltalin.esm3ly;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.taltalin.esm3ly.app.categoriesScreen.Category;
import com.taltalin.esm3ly.app.episodeInfoScreen.EpisodeInfoFragment;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.app.mainScreen.MainActivity;
import com.taltalin.esm3ly.app.podcastInfoScreen.PodcastInfoFragment;
import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.app.searchScreen.SearchFragment;
import com.taltalin.esm3ly.core.callbacks.GetPodcastsCallback;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManagerProvider;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalogue jobs of the main screen, each from its own start (the drawer, a list row, a menu
 * item or a link), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * JUnit builds a new test instance per method, so each test gets an empty stack and a
     * screenshot counter starting at 01.
     */
    private final AppRun app = new AppRun();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by openMain or app.start; nearly every helper reads views from it, so a test must open
     * the main screen first.
     */
    private MainActivity main;
    /**
     * The network info active at setUp, kept so online() can restore it after offline() has set
     * null.
     */
    private NetworkInfo network;

    @Before
    public void setUp() {
        // The server is started and the property set before any activity is built.
        AppRun.startServer();
        // A user signed in by an earlier test would change the drawer and subscribe flows checked
        // here.
        AppUser.logOut();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Read before any test calls offline(); read after it, the saved value would be null and
        // online() could not restore the network.
        network = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** Leaves no signed-in user and the app pointed at the stub server for the tests that follow. */
    @After
    public void tearDown() {
        // Activities are closed before the sign-out, so no open screen reacts to the user being
        // logged out.
        app.closeAll();
        AppUser.logOut();
        AppRun.startServer();
    }

    // ---- jobs ----

    @Test
    public void drawerOpensEachScreenWithItsTitleAndBackAndHomeBehave() {
        // With the first-visit flag set, the main screen opens on Categories; the news test shows
        // that without it, it opens on News.
        openMain(true);
        assertEquals("Categories", title());
        drawer(R.id.menu_em3ly_news);
        assertEquals("News", title());
        drawer(R.id.menu_my_downloads);
        assertEquals("My Downloads", title());
        drawer(R.id.menu_about);
        assertEquals("About", title());
        drawer(R.id.menu_my_podcasts);
        // Without a signed-in user, My Podcasts and My Favorites start LoginActivity;
        // assertStarted takes that intent off the queues, so main stays on top.
        assertStarted(LoginActivity.class);
        drawer(R.id.menu_my_favorites);
        assertStarted(LoginActivity.class);
        drawer(R.id.menu_now_playing);
        // With no last-played episode stored, the now-playing item shows a dialog instead of the
        // player.
        assertTrue(dialogTexts().contains("No tracks found in the now playing list"));
        // Once an episode id is stored under lastPlayedEpisodeId, the same item expands the player
        // panel; frames draws the screen so the panel's slide can finish.
        AppPreferences.saveString(ctx, "lastPlayedEpisodeId", "5");
        drawer(R.id.menu_now_playing);
        frames(1000);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, ((SlidingUpPanelLayout) main.findViewById(R.id.slidingLayout)).getPanelState());
        back();
        drawer(R.id.menu_categories);
        assertEquals("Categories", title());

        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        // On a top-level screen the home button opens the drawer, and back then closes it rather
        // than leaving the screen.
        home();
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
        back();
        assertTrue(!drawerLayout.isDrawerOpen(GravityCompat.START));

        await("Technology");
        // From a category's podcast list, home goes back to Categories instead of opening the
        // drawer.
        tapRow(0);
        await("Tech Talk Daily");
        assertEquals("Technology", title());
        home();
        assertEquals("Categories", title());
        // Back on Categories with the drawer closed finishes the activity.
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void categoriesShowServerCountsFilterRefreshAndOfflineCache() {
        // Offline before the first load there is no cache, so the list stays empty and the
        // empty-podcasts image shows, even on the categories screen.
        offline();
        openMain(true);
        app.until(() -> emptyImage() == R.drawable.empty_podcasts);

        online();
        // Once the network is back, a pull reloads from the server.
        pull();
        await("Technology", "Science", "Culture", "Sports");
        // The first row shows the name and its three counts as text, the subscriber count
        // abbreviated.
        assertTrue(AppRun.texts(row(0), new ArrayList<String>()).containsAll(Arrays.asList("Technology", "5.7K", "23", "12")));
        final ImageView icon = (ImageView) row(0).findViewById(R.id.categoryIconImageView);
        // The icon loads after the row is bound, so the test waits until the drawable is no longer
        // the placeholder resource.
        app.until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.empty_image);

        // By name orders A to Z; By subscribers orders by subscriber count, here the reverse of
        // the first load.
        filter("By name");
        await("Culture", "Science", "Sports", "Technology");
        filter("By subscribers");
        await("Technology", "Sports", "Science", "Culture");

        // A filter chosen while a refresh is still loading lists only its own rows.
        menu(R.id.menuFilter);
        // Calls the refresh listener, read from SwipeRefreshLayout's private mListener field,
        // while the filter dialog is still open, so a reload is started without the spinner's
        // animation.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(main.getActiveFragment().getView()
                .findViewById(R.id.swipeRefreshLayout), "mListener").onRefresh();
        // The filter is picked before that reload's reply arrives; the four rows must appear once
        // each, in subscriber order, not with the reload's rows added to them.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "By subscribers");
        AppRun.run(1000);
        await("Technology", "Sports", "Science", "Culture");
        assertEquals(4, names().size());

        // Offline, the categories cached by the last load are listed.
        offline();
        // The cached rows keep the order of the last load, By subscribers.
        pull();
        await("Technology", "Sports", "Science", "Culture");

        online();
        // The network still reports connected, but requests now fail; the failed load shows the
        // no-internet image and leaves no rows.
        serverDown();
        pull();
        app.until(() -> emptyImage() == R.drawable.no_internet && names().isEmpty());
    }

    @Test
    public void podcastsOfACategoryPageFilterSearchAndShowEmptyStates() {
        openMain(true);
        await("Technology");
        tapRow(0);
        await("Tech Talk Daily", "Code Review Radio");
        // A page holds 10 podcasts; scrolling to the end loads the rest, 12 in all.
        assertEquals(10, names().size());
        scrollToEnd();
        app.until(() -> names().size() == 12);
        // The loading footer row after the last podcast opens nothing.
        list().performItemClick(null, 12, 0);
        AppRun.run(300);
        assertEquals("Technology", title());

        filter("By name");
        await("AI Explained", "Cloud Notes");
        // A filter starts again from the first page, so 10 rows again.
        assertEquals(10, names().size());
        filter("By subscribers");
        await("Open Source Stories", "AI Explained");

        search("data");
        // A search with a single match lists only that podcast.
        app.until(() -> names().equals(Arrays.asList("Data Weekly")));
        // The next page of a search is the search's, not the category's.
        search("weekly");
        // weekly has more than a page of matches; the second page must add the remaining two, and
        // the set check shows no row was listed twice.
        app.until(() -> names().size() == 10);
        scrollToEnd();
        app.until(() -> names().size() == 12 && new HashSet<>(names()).size() == 12);
        search("nothing-like-this");
        // A search with no match empties the list and shows the empty-podcasts image.
        app.until(() -> names().isEmpty() && emptyImage() == R.drawable.empty_podcasts);

        // Pulling with the server unreachable swaps the empty image for no_internet.
        serverDown();
        pull();
        app.until(() -> emptyImage() == R.drawable.no_internet);
    }

    @Test
    public void episodesOfAPodcastPageFilterSearchShareInfoAndPlay() {
        openEpisodesOfTechTalkDaily();
        assertEquals("Tech Talk Daily", title());
        // The episode list pages like the podcast list: 10 rows first, 12 after scrolling.
        assertEquals(10, names().size());
        scrollToEnd();
        app.until(() -> names().size() == 12);

        filter("By name");
        await("Tech Talk Daily #1", "Tech Talk Daily #10", "Tech Talk Daily #11");
        // Most listened restarts from the first page, then is checked by listen count.
        filter("Most listened");
        await("Tech Talk Daily #10");
        app.until(() -> names().size() == 10);
        // Each adjacent pair from position 1 on must have non-increasing listen counts.
        for (int i = 1; i < 10; i++) {
            Episode above = (Episode) list().getItemAtPosition(i), below = (Episode) list().getItemAtPosition(i + 1);
            // The counts are strings and are parsed first: as text, 10 would sort before 9, so a
            // correct order would fail the check.
            assertTrue(Integer.parseInt(above.getListensCount()) >= Integer.parseInt(below.getListensCount()));
        }

        // Tapping row 3 hands the whole shown list, in order, to the play service with position 3.
        tapRow(3);
        // startedService drains every started service, so repeated plays in one test each need a
        // fresh read.
        Intent play = startedService("com.taltalin.esm3ly.ACTION_PLAY_NEW_LIST");
        ArrayList<Episode> handed = play.getParcelableArrayListExtra("newListOfEpisodes");
        assertEquals(names(), titles(handed));
        assertEquals(3, play.getIntExtra("playingPosition", -1));

        // This screen's search field is the framework SearchView inside the fragment, not the
        // toolbar's support SearchView that search() uses.
        android.widget.SearchView searchView = (android.widget.SearchView) main.getActiveFragment().getView().findViewById(R.id.searchView);
        assertTrue(searchView.isShown());
        searchView.setQuery("#7", true);
        app.until(() -> names().equals(Arrays.asList("Tech Talk Daily #7")));
        // Scrolling the results pages nothing into them; closing the search brings the list back.
        scrollToEnd();
        assertEquals(Arrays.asList("Tech Talk Daily #7"), names());
        // Clearing the query and iconifying closes the search, and the list reloads its first page
        // of 10.
        searchView.setQuery("", false);
        searchView.setIconified(true);
        app.until(() -> names().size() == 10);

        menu(R.id.menuShare);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the podcast name, then a carriage-return pair, then a link that
        // carries podcast id 1.
        assertEquals("Tech Talk Daily\n\rhttp://podcasts.example/r/podcast.php/podcastid=1", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.menuInfo);
        app.until(() -> main.getActiveFragment() instanceof PodcastInfoFragment);
        assertEquals("Tech Talk Daily", title());
    }

    @Test
    public void podcastInfoShowsFieldsOpensWebLinksAndSubscribes() {
        openMain(true);
        await("Technology");
        tapRow(0);
        await("Tech Talk Daily");
        // The row's info button opens the podcast's info screen without leaving the list's title.
        row(0).findViewById(R.id.infoImageButton).performClick();
        AppRun.run(300);
        final View info = main.getActiveFragment().getView();
        // The info fields arrive with a later reply, so the test waits for a text that only the
        // loaded screen shows.
        app.until(() -> AppRun.texts(info, new ArrayList<String>()).contains("Sara Haddad"));
        assertEquals("Tech Talk Daily", title());
        assertTrue(AppRun.texts(info, new ArrayList<String>()).containsAll(Arrays.asList("Technology", "12",
                "About Tech Talk Daily: short weekly episodes with news, interviews and listener questions.")));
        // The website field opens an ACTION_VIEW intent with the podcast's page as data.
        info.findViewById(R.id.websiteTextView).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://podcasts.example/tech-talk-daily", web.getDataString());

        ImageView subscribe = (ImageView) info.findViewById(R.id.subscribeImageButton);
        subscribe.performClick();
        // Subscribing while signed out asks to log in first and leaves the icon unchanged.
        assertStarted(LoginActivity.class);
        logIn();
        subscribe.performClick();
        // The icon turns to the white check at once, before the server confirms; the next line
        // waits for the server's list.
        assertEquals(R.drawable.ic_check_white, shadowOf(subscribe.getDrawable()).getCreatedFromResId());
        app.until(() -> serverSubscriptions().equals(Arrays.asList("Tech Talk Daily")));

        // Back on the list, reloaded: the row is subscribed, so its info screen offers unsubscribing.
        back();
        // A pull reloads the list, so the row's subscribed flag now comes from the server.
        pull();
        app.until(() -> ((Podcast) list().getItemAtPosition(0)).getIsSubscribed() == 1);
        row(0).findViewById(R.id.infoImageButton).performClick();
        AppRun.run(300);
        app.until(() -> AppRun.texts(main.getActiveFragment().getView(), new ArrayList<String>()).contains("Sara Haddad"));
        subscribe = (ImageView) main.getActiveFragment().getView().findViewById(R.id.subscribeImageButton);
        assertEquals(R.drawable.ic_check_white, shadowOf(subscribe.getDrawable()).getCreatedFromResId());
        // Tapping an already subscribed icon asks for confirmation before unsubscribing.
        subscribe.performClick();
        assertTrue(dialogTexts().contains("Do you want to unsubscribe?"));
        confirm();
        // After confirming, the icon turns to the white unchecked drawable at once, before the
        // server's list empties.
        assertEquals(R.drawable.ic_uncheck_white, shadowOf(subscribe.getDrawable()).getCreatedFromResId());
        app.until(() -> serverSubscriptions().isEmpty());

        // Offline, My Podcasts comes from the local rows, and none of them is still subscribed.
        offline();
        drawer(R.id.menu_my_podcasts);
        app.until(() -> names().isEmpty() && emptyImage() == R.drawable.empty_podcasts);
    }

    @Test
    public void podcastInfoReachedFromAPushShowsTheSubscription() {
        logIn();
        // Subscribes to podcast 2 straight through the ConnectionManager with a null callback,
        // then waits until the server lists it.
        ConnectionManagerProvider.getNewConnectionManager(ctx).subscribe("2", null);
        app.until(() -> serverSubscriptions().equals(Arrays.asList("Code Review Radio")));
        // The openPodcast and podcastId extras open that podcast's episodes directly, without
        // passing through Categories.
        main = app.start(MainActivity.class, new Intent().putExtra("openPodcast", true).putExtra("podcastId", "2"));
        await("Code Review Radio #1");
        menu(R.id.menuInfo);
        app.until(() -> AppRun.texts(main.getActiveFragment().getView(), new ArrayList<String>()).contains("Omar Nasser"));
        ImageView subscribe = (ImageView) main.getActiveFragment().getView().findViewById(R.id.subscribeImageButton);
        // The info screen reached this way still shows the subscription the server holds.
        assertEquals(R.drawable.ic_check_white, shadowOf(subscribe.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void episodeInfoFromThePlayersInfoButton() {
        openEpisodesOfTechTalkDaily();
        tapRow(2);
        Intent play = startedService("com.taltalin.esm3ly.ACTION_PLAY_NEW_LIST");
        ArrayList<Episode> handed = play.getParcelableArrayListExtra("newListOfEpisodes");
        // The same list and position the service receives pick the episode; the rows start #12,
        // #11, so row 2 is #10, as the title check below expects.
        Episode playing = handed.get(play.getIntExtra("playingPosition", -1));
        // What PlayService broadcasts when it starts preparing that episode.
        main.sendBroadcast(new Intent("com.taltalin.esm3ly.ACTION_PREPARING").putExtra("episode", playing));
        AppRun.run(500);

        // The player's info button opens the episode it last got in a preparing broadcast.
        main.findViewById(R.id.episodeInfoImageButton).performClick();
        app.until(() -> main.getActiveFragment() instanceof EpisodeInfoFragment);
        AppRun.run(300);
        assertEquals("Tech Talk Daily #10", title());
        View info = main.getActiveFragment().getView();
        assertTrue(AppRun.texts(info, new ArrayList<String>()).containsAll(Arrays.asList(
                "Tech Talk Daily #10", "Tech Talk Daily", "2024-03-10 17:57:00", "73", "31")));
        // The description is trimmed before comparing, so whitespace around the rendered text
        // doesn't count.
        assertEquals("Episode 10 of Tech Talk Daily. Topics, guests and links in the show notes.",
                ((TextView) info.findViewById(R.id.descriptionTextView)).getText().toString().trim());
    }

    @Test
    public void subscribeFromARowAndMyPodcastsListsAndUnsubscribes() {
        openMain(true);
        await("Technology");
        tapRow(0);
        await("Tech Talk Daily", "Code Review Radio");
        // A row's subscribe button also asks to log in first when no user is signed in.
        row(0).findViewById(R.id.subscribeImageButton).performClick();
        assertStarted(LoginActivity.class);

        logIn();
        row(0).findViewById(R.id.subscribeImageButton).performClick();
        row(1).findViewById(R.id.subscribeImageButton).performClick();
        AppRun.run(500);
        // Row buttons use the plain check drawable; the info screen uses the white one.
        assertEquals(R.drawable.ic_check, shadowOf(((ImageButton) row(1).findViewById(R.id.subscribeImageButton)).getDrawable()).getCreatedFromResId());
        app.until(() -> serverSubscriptions().size() == 2);

        // My Podcasts lists the two subscriptions, and its filter sorts them too.
        drawer(R.id.menu_my_podcasts);
        assertEquals("My Podcasts", title());
        await("Tech Talk Daily", "Code Review Radio");
        filter("By name");
        await("Code Review Radio", "Tech Talk Daily");

        // After By name, row 0 is Code Review Radio; confirming removes it from the list at once,
        // before the server's list changes.
        row(0).findViewById(R.id.subscribeImageButton).performClick();
        assertTrue(dialogTexts().contains("Do you want to unsubscribe?"));
        confirm();
        AppRun.run(300);
        assertEquals(Arrays.asList("Tech Talk Daily"), names());
        app.until(() -> serverSubscriptions().equals(Arrays.asList("Tech Talk Daily")));

        // Offline, My Podcasts comes from the local rows, sorted by the same filter names.
        offline();
        // Offline, the filter still applies, to the one local row left.
        filter("By subscribers");
        await("Tech Talk Daily");
        assertEquals(1, names().size());
    }

    @Test
    public void favouritesFromARowAndMyFavoritesListsAndRemoves() {
        openEpisodesOfTechTalkDaily();
        row(0).findViewById(R.id.favoriteImageButton).performClick();
        assertStarted(LoginActivity.class);

        logIn();
        // Favourites the first two rows, #12 and #11, now that a user is signed in.
        row(0).findViewById(R.id.favoriteImageButton).performClick();
        row(1).findViewById(R.id.favoriteImageButton).performClick();
        AppRun.run(500);

        // My Favorites lists both, newest first, until By name reorders them.
        drawer(R.id.menu_my_favorites);
        assertEquals("My Favorites", title());
        await("Tech Talk Daily #12", "Tech Talk Daily #11");
        filter("By name");
        await("Tech Talk Daily #11", "Tech Talk Daily #12");

        // Removes the favourite in row 0, which after By name is #11.
        row(0).findViewById(R.id.favoriteImageButton).performClick();
        // A layout pass that moves the list (its size kept, so it is not measured again) before
        // the delayed redraw.
        ListView shown = list();
        // The list's bounds shift by one pixel with its height kept, so the layout runs without a
        // new measure.
        shown.layout(shown.getLeft(), shown.getTop() + 1, shown.getRight(), shown.getBottom() + 1);
        AppRun.run(500);
        assertEquals(Arrays.asList("Tech Talk Daily #12"), names());
        // A reload from the server must keep #11 out as well.
        pull();
        AppRun.run(1000);
        await("Tech Talk Daily #12");
        assertEquals(1, names().size());

        offline();
        // Offline, Most listened sorts the one local favourite.
        filter("Most listened");
        await("Tech Talk Daily #12");
    }

    @Test
    public void newsShowsAllTabAndTheUsersPodcastsTabWhenLoggedIn() {
        // Without the first-visit flag, the main screen opens on News.
        openMain(false);
        assertEquals("News", title());
        // Signed out, only the all-episodes page exists and the tab strip is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.tabs).getVisibility());
        // The all tab lists the newest episode first.
        app.until(() -> newsNames("all").size() == 10);
        assertEquals("Tech Talk Daily #12", newsNames("all").get(0));

        logIn();
        ConnectionManagerProvider.getNewConnectionManager(ctx).subscribe("3", null);
        app.until(() -> serverSubscriptions().equals(Arrays.asList("The Startup Hour")));
        // Finishing and reopening builds the news screen again with the user signed in, which adds
        // the tabs.
        main.finish();
        openMain(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabs).getVisibility());
        // The my tab lists only episodes of the user's subscribed podcasts.
        app.until(() -> newsNames("my").equals(Arrays.asList("The Startup Hour #1")));
    }

    @Test
    public void searchFromCategoriesNewsAndEpisodesShowsPodcastsAndEpisodes() {
        openMain(true);
        await("Technology");
        ((Toolbar) main.findViewById(R.id.toolBar)).getMenu().findItem(R.id.action_search).getActionView()
                .findViewById(R.id.search_button).performClick();
        // The toolbar's search button on Categories opens the search screen.
        app.until(() -> main.getActiveFragment() instanceof SearchFragment);
        assertEquals("Search", title());
        final SearchFragment search = (SearchFragment) main.getActiveFragment();
        // Before a query the podcasts tab lists every podcast, a page at a time, and pulling reloads it.
        app.until(() -> names(search, 0).size() == 10);
        View tab = ((BaseFragment) search.getChildFragmentManager().getFragments().get(0)).getView();
        ((ListView) tab.findViewById(R.id.contentListView)).smoothScrollBy(10000, 100);
        AppRun.run(1000);
        // Scrolling adds the second page, 9 more, for 19 in all.
        app.until(() -> names(search, 0).size() == 19);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) tab.findViewById(R.id.swipeRefreshLayout);
        // The spinner is set by hand before calling the listener; the wait then needs the spinner
        // to stop and the list to be back at its first page of 10.
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        app.until(() -> !refresh.isRefreshing() && names(search, 0).size() == 10);
        EditText query = (EditText) search.getView().findViewById(R.id.searchEditText);
        query.setText("startup");
        // The keyboard's search action submits the query; each tab then lists one hit.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.until(() -> names(search, 0).equals(Arrays.asList("The Startup Hour"))
                && names(search, 1).equals(Arrays.asList("The Startup Hour #1")));

        drawer(R.id.menu_em3ly_news);
        // The News screen reaches search through its own menu item.
        menu(R.id.menuSearch);
        app.until(() -> main.getActiveFragment() instanceof SearchFragment);

        back();
        drawer(R.id.menu_categories);
        await("Technology");
        tapRow(0);
        await("Tech Talk Daily");
        tapRow(0);
        await("Tech Talk Daily #12");
        // The episode list's menu opens search as well.
        menu(R.id.menuSearch);
        app.until(() -> main.getActiveFragment() instanceof SearchFragment);
    }

    @Test
    public void linkOpensThePodcastAndSubscribesOrAsksToLogIn() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://podcasts.example/podcast.php?podcastid=2"));
        // A view link naming podcast 2 opens that podcast's episode list directly.
        main = app.start(MainActivity.class, link);
        await("Code Review Radio #1");
        assertEquals("Podcast Episodes", title());
        // Signed out, the link also shows a message asking to log in.
        assertTrue(AppRun.texts(main.getWindow().getDecorView(), new ArrayList<String>()).contains("You need to log in first"));

        logIn();
        // The link is started again after signing in; a new MainActivity is pushed onto the stack,
        // and main now points at it.
        main = app.start(MainActivity.class, link);
        await("Code Review Radio #1");
        // Signed in, following the link subscribes to the podcast and says so.
        assertTrue(AppRun.texts(main.getWindow().getDecorView(), new ArrayList<String>()).contains("Subscribed successfully"));
        app.until(() -> serverSubscriptions().equals(Arrays.asList("Code Review Radio")));
    }

    @Test
    public void offlineListsSortLocallyByTheFilterNames() {
        openEpisodesOfTechTalkDaily();
        // Offline after the first page has loaded, filters sort the local rows instead of asking
        // the server.
        offline();
        // By date puts the newest episodes first.
        filter("By date");
        await("Tech Talk Daily #12", "Tech Talk Daily #11");
        filter("By name");
        await("Tech Talk Daily #10", "Tech Talk Daily #11");
        // Back to the podcast list, whose filters also sort locally.
        back();
        filter("By subscribers");
        await("Open Source Stories", "AI Explained");
        filter("By date");
        await("Tech Talk Daily");
    }

    // ---- helpers ----

    private void openMain(boolean firstVisit) {
        // This preference chooses the opening screen: true gives Categories, false gives News, as
        // the tests' titles show.
        AppPreferences.saveOrEditBoolean(ctx, "VisitFirstTime", firstVisit);
        main = app.start(MainActivity.class, null);
    }

    private void openEpisodesOfTechTalkDaily() {
        // Goes Categories, then the first category, then its first podcast, waiting on each list
        // before tapping.
        openMain(true);
        await("Technology");
        tapRow(0);
        await("Tech Talk Daily");
        tapRow(0);
        await("Tech Talk Daily #12", "Tech Talk Daily #11");
    }

    /** Registers a new user on the server through the app's LoginManager and signs it in. */
    private void logIn() {
        // nanoTime makes each name different, so signUp doesn't collide with users left on the
        // shared server by earlier tests.
        String name = "cat" + System.nanoTime();
        User user = new User(name, "secret123");
        user.setEmail(name + "@mail.example");
        Object done = AppRun.account(c -> LoginManagerProvider.getNewLoginManager(ctx).signUp(user, c));
        // account returns the User on success and the error message otherwise, so anything but a
        // User fails here.
        assertTrue(done instanceof User);
        // Both the saved user and the IsLoginUser preference are set, and the screens read the
        // signed-in state from them.
        AppUser.saveUser((User) done);
        AppPreferences.saveOrEditBoolean(ctx, "IsLoginUser", true);
    }

    private List<String> serverSubscriptions() {
        final List<String> names = new ArrayList<>();
        // A one-element array lets the anonymous callback set the flag that the loop below reads.
        final boolean[] done = new boolean[1];
        // Asks the server for the signed-in user's podcasts through the app's own
        // ConnectionManager.
        ConnectionManagerProvider.getNewConnectionManager(ctx).getMyPodcasts(0, null, new GetPodcastsCallback() {
            @Override
            public void onGetPodcastsDone(List<Podcast> podcasts) {
                for (Podcast podcast : podcasts) {
                    names.add(podcast.getPodcastName());
                }
                done[0] = true;
            }

            @Override
            public void onError(String error) {
                done[0] = true;
            }
        });
        // Waits at most 400 steps of 50 ms; on an error or timeout the list is returned empty or
        // partial, so callers wrap this in app.until.
        for (int i = 0; i < 400 && !done[0]; i++) {
            AppRun.run(50);
        }
        return names;
    }

    private void offline() {
        // With no active network info, the app sees no connection.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void online() {
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /** Online, but the server can't be reached; tearDown points the app back at it. */
    private void serverDown() {
        // The network still reports connected, but requests go to an address where the stub server
        // is not listening.
        System.setProperty("esm3ly.server", "http://127.0.0.1:1");
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.centeredTitleTextView)).getText().toString();
    }

    private void back() {
        // Calls the activity's back handling directly, then draws so the drawer and panel
        // animations advance.
        main.onBackPressed();
        frames(500);
    }

    /** Swipes the drawer open and picks an item; picking closes the drawer again. */
    private void drawer(int itemId) {
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        // The drawer must be open before the item is picked, as it is when a finger opens it.
        frames(500);
        ((NavigationView) main.findViewById(R.id.menuNavigation)).getMenu().performIdentifierAction(itemId, 0);
        frames(500);
    }

    private void menu(int itemId) {
        ((Toolbar) main.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(itemId, 0);
        // performIdentifierAction invokes the item as a tap would; the looper then runs whatever
        // the item posted.
        AppRun.run(300);
    }

    /** Taps the toolbar's navigation (home) button. */
    private void home() {
        // The navigation button has no id, so it is found by comparing each child's drawable to
        // the toolbar's navigation icon.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolBar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        frames(500);
    }

    /**
     * Opens the filter dialog and clicks the option with that label; this needs the latest dialog
     * to be the one just opened.
     */
    private void filter(String option) {
        menu(R.id.menuFilter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickText(dialog.getWindow().getDecorView(), option);
        AppRun.run(300);
    }

    /**
     * Depth-first search for the first Button whose text equals the label; the click's result
     * stops the search.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<String> dialogTexts() {
        // The dialog opened by the last click is shown only after the looper runs.
        AppRun.run(100);
        return AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<String>());
    }

    /**
     * Clicks the dialog's positive button, then lets its action run.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.run(300);
    }

    private void search(String query) {
        // The toolbar's search action view is the support SearchView; it is expanded before the
        // query is submitted.
        android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView)
                ((Toolbar) main.findViewById(R.id.toolBar)).getMenu().findItem(R.id.action_search).getActionView();
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        AppRun.run(300);
    }

    /** Takes the activity just started off both of Robolectric's lists, so AppRun doesn't open it. */
    private void assertStarted(Class<?> activity) {
        // getNextStartedActivity and getNextStartedActivityForResult read separate queues;
        // clearing the second keeps follow() from pushing LoginActivity.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(activity.getName(), started.getComponent().getClassName());
        shadowOf(main).getNextStartedActivityForResult();
    }

    private Intent startedService(String action) {
        Intent found = null;
        // Drains every started service and keeps the last one with the action, so older starts
        // don't linger for the next call.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull(found);
        return found;
    }

    /**
     * The list of whichever fragment main shows now, so it changes when the screen changes.
     */
    private ListView list() {
        return (ListView) main.getActiveFragment().getView().findViewById(R.id.contentListView);
    }

    private View row(int index) {
        ListView list = list();
        // Converts a row index to a child index, since children exist only for rows on screen: row
        // 0 with one header and first visible position 0 is child 1. Returns null for a row
        // scrolled off screen.
        return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private void tapRow(int index) {
        ListView list = list();
        // The adapter position includes header views, as performItemClick expects.
        int position = index + list.getHeaderViewsCount();
        // performItemClick runs the item listener as a tap would; half a second then lets it load
        // the next screen.
        list.performItemClick(row(index), position, list.getItemIdAtPosition(position));
        AppRun.run(500);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Only positions between the header and footer views are read; for example, 13 entries
        // with one footer and no header give positions 0 to 11.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // The item's type picks the name getter; anything that is neither a Podcast nor an
            // Episode is cast to Category.
            names.add(item instanceof Podcast ? ((Podcast) item).getPodcastName()
                    : item instanceof Episode ? ((Episode) item).getTitle() : ((Category) item).getCategoryName());
        }
        return names;
    }

    private List<String> names() {
        return names(list());
    }

    private static List<String> titles(List<Episode> episodes) {
        List<String> titles = new ArrayList<>();
        for (Episode episode : episodes) {
            titles.add(episode.getTitle());
        }
        return titles;
    }

    /** The rows of one tab of the search screen. */
    private static List<String> names(SearchFragment search, int tab) {
        // Reads the tab's page from the search screen's child fragments by index.
        BaseFragment page = (BaseFragment) search.getChildFragmentManager().getFragments().get(tab);
        return names((ListView) page.getView().findViewById(R.id.contentListView));
    }

    private List<String> newsNames(String tab) {
        // Works on a copy, adding each added fragment's children while looping by index, so nested
        // pages are reached later in the same walk.
        List<android.support.v4.app.Fragment> fragments = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            android.support.v4.app.Fragment fragment = fragments.get(i);
            // The pages are the news screen's own child fragments.
            if (fragment != null && fragment.isAdded()) {
                fragments.addAll(fragment.getChildFragmentManager().getFragments());
            }
            // Takes the first fragment whose own tag matches the tab name and whose view is built.
            if (fragment instanceof BaseFragment && tab.equals(((BaseFragment) fragment).getOwnTag()) && fragment.getView() != null) {
                return names((ListView) fragment.getView().findViewById(R.id.contentListView));
            }
        }
        // A tab not built yet gives an empty list, which lets app.until keep waiting.
        return new ArrayList<>();
    }

    /** Waits until the shown list starts with these rows. */
    private void await(final String... first) {
        // The size check comes first so subList can't throw while the list is shorter than
        // expected.
        app.until(() -> names().size() >= first.length && names().subList(0, first.length).equals(Arrays.asList(first)));
        // Gives the rows time to bind their views before the test reads or taps them.
        AppRun.run(200);
    }

    private int emptyImage() {
        ImageView image = (ImageView) main.getActiveFragment().getView().findViewById(R.id.emptyImageView);
        // Returns the drawable's resource id only while the image is visible, and 0 otherwise, so
        // a hidden image never matches a resource id.
        return image.getVisibility() == View.VISIBLE && image.getDrawable() != null
                ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    private void scrollToEnd() {
        // Scrolls far past the end so the list reaches its last row, then gives the next page a
        // second to load.
        list().smoothScrollBy(10000, 100);
        AppRun.run(1000);
    }

    /**
     * Pulls the list down as a finger does. The layout starts refreshing; its listener runs when
     * the spinner's view animation ends, which needs real frame times, so it is called here.
     */
    private void pull() {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) main.getActiveFragment().getView().findViewById(R.id.swipeRefreshLayout);
        // All events share one down time, as the events of a single gesture do.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Down at y 20, ten moves of 60 px each to y 620, then up: a 600 px drag over 220 ms,
        // enough to start the refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 20 + 60 * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 620, 0));
        // Fails here if the drag didn't reach the layout's trigger distance.
        assertTrue(layout.isRefreshing());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        // Half a second for the reload's reply to arrive.
        AppRun.run(500);
    }

    /** Lets time pass while the screen is drawn every 50 ms; the drawer and the player panel move on each draw. */
    private void frames(int millis) {
        View root = main.getWindow().getDecorView();
        // Needs a laid-out root, since createBitmap rejects zero sizes.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // frames(500) draws the screen 10 times, with 50 ms of looper time after each draw.
        for (int t = 0; t < millis; t += 50) {
            root.draw(canvas);
            AppRun.run(50);
        }
    }
}
