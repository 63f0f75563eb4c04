/*
 * Tests playback through the taps and touches a user makes on MainActivity's lists and sliding
 * player panel, the PlayService notification, and the car mode screens. They check the service's
 * state, panel texts and icons, saved preferences, the local Episode and Ad records, and the
 * server's own lists. The test takes the system's place: serve drains the intents the app started
 * for a service and deliver hands them to a single PlayService controller, kept in service and set
 * back to null when the service stops itself. That is why click, tapRow, realtime and until all
 * call serve. media() gives each source a length and records in played the order in which sources
 * start, which the ad tests compare against. Downloads are fetched from the server by
 * completeDownloads and announced with the system's broadcast, and DownloadsWithSizes makes the
 * download manager's cursor report sizes through getInt.
 */
package com.taltalin.esm3ly;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.taltalin.esm3ly.app.StartPointActivity;
import com.taltalin.esm3ly.app.carModeScreen.CarEpisodesActivity;
import com.taltalin.esm3ly.app.carModeScreen.CarModeActivity;
import com.taltalin.esm3ly.app.episodeInfoScreen.EpisodeInfoFragment;
import com.taltalin.esm3ly.app.episodesScreen.Ad;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.app.episodesScreen.EpisodesFragment;
import com.taltalin.esm3ly.app.mainScreen.MainActivity;
import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.managers.downloadManager.AppDownloadManager;
import com.taltalin.esm3ly.core.managers.downloadManager.DownloadProgressCallback;
import com.taltalin.esm3ly.core.managers.downloadManager.DownloadsUtils;
import com.taltalin.esm3ly.core.services.PlayService;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManagerProvider;
import com.taltalin.lzeezamoduleflux.core.managers.NetworkClientManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static com.taltalin.esm3ly.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback, the player panel, car mode and downloads, from the lists a user taps, against the stub
 * server. The system's parts are played by the test: intents for PlayService are handed to it, the
 * media player's stand-in is told each source's length, and downloads are fetched from the server,
 * marked done and announced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.DownloadsWithSizes.class)
public class PlaybackTest {

    /**
     * Every episode's length, in milliseconds (ten minutes). Seek and progress assertions count
     * from it, and one skip is 10000.
     */
    private static final int LENGTH = 600000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Names of the sources in the order they started; media() does not add a name twice in a row.
     */
    private final List<String> played = new ArrayList<>();
    /**
     * The server's base URL from AppRun. Media sources, downloads and the expected share text are
     * all built from it.
     */
    private String server;
    /**
     * Created last, after the server and the media sources are in place.
     */
    private AppRun app;
    /**
     * Null whenever no PlayService is running. Conditions test service == null to see that Exit or
     * Close stopped it.
     */
    private ServiceController<PlayService> service;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        AppUser.logOut();
        // The download manager is a singleton holding the first test's application (its prefs).
        Field instance = AppDownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Episodes last ten minutes; jingles and ads one second. Each source notes its start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media(1000, "jingle"));
        // Registers episode1.mp3 to episode37.mp3 under the server's files path, each ten minutes
        // long.
        for (int i = 1; i <= 37; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + "/files/episode" + i + ".mp3"), media(LENGTH, "episode" + i));
        }
        // This one-second ad is what the ad cue of #3 plays. Some tests register it again with a
        // different length, or with an exception.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + "/files/ad1.mp3"), media(1000, "ad"));
        // The stand-in download manager numbers from 0, which the app reads as "no download"; a
        // device starts at 1.
        downloads().remove(downloads().enqueue(new DownloadManager.Request(Uri.parse(server))));
        // Created only after the download slot above is used up, so nothing the app starts reuses
        // it.
        app = new AppRun();
    }

    @After
    public void tearDown() {
        // The service's own Exit stops its timer, so no time update reaches the next test.
        if (service != null) {
            deliver(new Intent(PlayService.ACTION_EXIT).setPackage(context.getPackageName()));
        }
        // Runs after Exit, so the activities are closed once the service has already let go of
        // them.
        app.closeAll();
    }

    @Test
    public void tapInPodcastListPlaysTheListAndNotificationControlsIt() {
        // On the first page of the podcast's list, row n holds episode #(13 − n): row 1 is #12,
        // row 2 is #11, row 9 is #4 and row 10 is #3.
        MainActivity main = openPodcastEpisodes("Tech Talk Daily");
        tapRow(1);
        // The tap starts the service through an intent. service stays null until serve, called
        // from until, delivers that intent.
        until(() -> service != null && service.get().isTrackPlaying());
        // Collects every text in the panel, so the title and the podcast name are each found
        // wherever they are shown.
        List<String> panel = AppRun.texts(main.findViewById(R.id.slidingLayout), new ArrayList<String>());
        assertTrue(panel.toString(), panel.contains("Tech Talk Daily #12") && panel.contains("Tech Talk Daily"));
        assertEquals(R.drawable.pause, icon(main, R.id.playImageButton));
        // The notification's three actions: the Play/Pause toggle, Next and Exit.
        assertEquals("Pause Next Exit", actions(notification()));

        // A tap on the toggle goes through the same service intent as a system tap; the panel icon
        // and the notification must both follow it.
        tap(notification().actions[0]);
        until(() -> !service.get().isTrackPlaying() && icon(main, R.id.playImageButton) == R.drawable.play);
        assertEquals("Play Next Exit", actions(notification()));
        tap(notification().actions[0]);
        until(() -> service.get().isTrackPlaying() && icon(main, R.id.playImageButton) == R.drawable.pause);
        // In this list Next moves to the older episode, from #12 to #11.
        tap(notification().actions[1]);
        until(() -> text(main, R.id.episodeTitleTextView).equals("Tech Talk Daily #11") && service.get().isTrackPlaying());
        tap(notification().actions[2]);
        // Exit stops the service (deliver clears service) and hides the panel.
        until(() -> service == null && panelState(main) == SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    @Test
    public void playerControlsStopAtTheEndsAndSeekWithinBounds() {
        MainActivity main = openPodcastEpisodes("Tech Talk Daily");
        tapRow(1);
        untilPlaying(main, "Tech Talk Daily #12");
        // #12 is the first row, so Previous has nowhere to go. Pausing afterwards shows that the
        // title stayed #12.
        click(main, R.id.playPreviousImageButton);
        click(main, R.id.playImageButton);
        until(() -> icon(main, R.id.playImageButton) == R.drawable.play && !service.get().isTrackPlaying());
        assertEquals("Tech Talk Daily #12", text(main, R.id.episodeTitleTextView));
        click(main, R.id.playImageButton);
        until(() -> icon(main, R.id.playImageButton) == R.drawable.pause && service.get().isTrackPlaying());
        click(main, R.id.playNextImageButton);
        untilPlaying(main, "Tech Talk Daily #11");
        // Early in #11, ten seconds not yet played: back does nothing, forward adds ten.
        until(() -> panelState(main) == SlidingUpPanelLayout.PanelState.EXPANDED);
        // Plays 2.5 s and then pauses, so the saved position is fixed at under ten seconds.
        realtime(2500);
        click(main, R.id.playImageButton);
        // Delivers the pause intent, so the service writes "current" before it is read.
        serve();
        // The service's current position in milliseconds, kept in preferences.
        int current = AppPreferences.getInt(context, "current");
        assertTrue("" + current, current > 0 && current < 10000);
        // performClick without serve: Back at under 10 s must start no service intent, which the
        // peek below would otherwise find still queued.
        main.findViewById(R.id.backwardSecondsImageButton).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // Forward while paused stores current + 10000 as #11's progress, for example 2500 becomes
        // 12500.
        click(main, R.id.forwardSecondsImageButton);
        assertEquals(current + 10000, progress("11"));
        // Near the end forward stops at the end; back then goes ten seconds back.
        touch(main.findViewById(R.id.currentTimeSeekBar), 0.99f);
        click(main, R.id.playImageButton);
        // Plays in 100 ms steps, for at most 10 s, until the position passes LENGTH − 10000
        // (590000), the point where one more skip would cross the end.
        for (int i = 0; i < 100 && AppPreferences.getInt(context, "current") <= LENGTH - 10000; i++) {
            realtime(100);
        }
        click(main, R.id.playImageButton);
        int end = AppPreferences.getInt(context, "current");
        // Forward from within the last ten seconds stops at exactly LENGTH.
        click(main, R.id.forwardSecondsImageButton);
        assertEquals(LENGTH, progress("11"));
        click(main, R.id.backwardSecondsImageButton);
        // Back is expected at end − 10000, counted from the position saved before Forward, not
        // from LENGTH.
        assertEquals(end - 10000, progress("11"));

        // The last row (#3, whose ad cue is at 5 s): next goes nowhere.
        tapRow(10);
        untilPlaying(main, "Tech Talk Daily #3");
        click(main, R.id.playNextImageButton);
        // Gives Next 500 ms to act before checking that the title is still #3.
        AppRun.run(500);
        assertEquals("Tech Talk Daily #3", text(main, R.id.episodeTitleTextView));

        // Close stops the service just as Exit does.
        click(main, R.id.closeImageButton);
        until(() -> service == null && panelState(main) == SlidingUpPanelLayout.PanelState.HIDDEN);

        // #4 now fails with an I/O error 1 ms after it starts, replacing its ten-minute entry from
        // setUp.
        ShadowMediaPlayer.MediaInfo broken = media(LENGTH, "broken");
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + "/files/episode4.mp3"), broken);
        tapRow(9);
        // The failure surfaces as a dialog with the can't-play message.
        until(() -> dialogMessage().equals(context.getString(R.string.server_error_cant_play_this_episode)));
    }

    @Test
    public void progressIsSavedAndSentAndTheLastEpisodeResumes() {
        // A signed-up user, so progress is sent to the server under a real user id.
        User user = signUp();
        MainActivity main = openPodcastEpisodes("Tech Talk Daily");
        tapRow(1);
        untilPlaying(main, "Tech Talk Daily #12");
        // Seeks to half, 300000 ms.
        touch(main.findViewById(R.id.currentTimeSeekBar), 0.5f);
        // The first time update after the seek already shows the position it reports.
        until(() -> AppPreferences.getInt(context, "current") >= LENGTH / 2);
        // The time label shows the same value, formatted by Utils.getTime.
        assertEquals(Utils.getTime(AppPreferences.getInt(context, "current")), ((TextView) view(main, R.id.currentTimeTextView)).getText().toString());
        // Lets #12 play one more second past the seek, so its saved progress is at least 300000.
        AppRun.run(1000);
        // Another row: #12's place is kept for #12 and reaches the server; #11 starts at its own.
        tapRow(2);
        untilPlaying(main, "Tech Talk Daily #11");
        // Switching rows saves #12's progress in its Episode record; #11 starts from its own
        // progress, 0.
        int saved = progress("12");
        assertTrue(saved >= LENGTH / 2);
        assertEquals(0, progress("11"));
        // The polling continues until the server's record of #12 for this user carries the same
        // playProgress.
        until(() -> serverEpisode(user.getUserId(), "12").getInt("playProgress") == saved);
        tapRow(1);
        untilPlaying(main, "Tech Talk Daily #12");
        click(main, R.id.closeImageButton);
        until(() -> service == null);
        // Playing #12 again and closing only moves its progress forward or leaves it as it was.
        assertTrue(progress("12") >= saved);

        // The next start shows #12 in the panel; Now playing opens it and Play resumes it.
        main.finish();
        // The old screen is finished first, so app.top() finds the new one started below.
        app.follow();
        MainActivity next = app.start(MainActivity.class, null);
        // The service answers the screen's first question before the server answers its list.
        serve();
        until(() -> text(next, R.id.episodeTitleTextView).equals("Tech Talk Daily #12")
                && panelState(next) == SlidingUpPanelLayout.PanelState.COLLAPSED);
        // Selects the drawer's Now playing item the way a drawer tap does, by calling the handler
        // directly.
        next.onNavigationItemSelected(menu(next).findItem(R.id.menu_now_playing));
        until(() -> panelState(next) == SlidingUpPanelLayout.PanelState.EXPANDED);
        click(next, R.id.playImageButton);
        untilPlaying(next, "Tech Talk Daily #12");
        // Play resumes at the saved position or later, not from the start.
        until(() -> AppPreferences.getInt(context, "current") >= saved);

        // At the end: with autoNext the next episode plays; without, Play plays it again.
        AppPreferences.saveOrEditBoolean(context, "autoNext", true);
        // Seeks #12 to 99%, about 6 s before its end; with autoNext on, #11 follows by itself.
        touch(next.findViewById(R.id.currentTimeSeekBar), 0.99f);
        untilPlaying(next, "Tech Talk Daily #11");
        AppPreferences.saveOrEditBoolean(context, "autoNext", false);
        // #11 reaches its end with autoNext off: playback stops and both the button and the
        // notification show Play.
        touch(next.findViewById(R.id.currentTimeSeekBar), 0.99f);
        until(() -> icon(next, R.id.playImageButton) == R.drawable.play && "Play Next Exit".equals(actions(notification())));
        click(next, R.id.playImageButton);
        // Play after the end starts #11 again from the beginning, within its first minute.
        until(() -> service.get().isTrackPlaying() && AppPreferences.getInt(context, "current") < 60000);
        assertEquals("Tech Talk Daily #11", text(next, R.id.episodeTitleTextView));
    }

    /** Stores Tech Talk Daily as the last played podcast, at the given position in its list. */
    private void rememberLastEpisode(int playingPosition) {
        // The last played podcast must exist as a local record for the screen to load its list on
        // start.
        Podcast podcast = new Podcast();
        podcast.setPodcastId("1");
        podcast.save();
        AppPreferences.saveString(context, "lastPlayedPodcastId", "1");
        AppPreferences.saveInt(context, "playingPosition", playingPosition);
    }

    @Test
    public void resumeFromALaterPageKeepsTheAbsolutePosition() {
        // Absolute position 11 is the 12th episode, #1, on the second page of ten, where it is
        // index 1.
        rememberLastEpisode(11);
        MainActivity main = app.start(MainActivity.class, null);
        until(() -> text(main, R.id.episodeTitleTextView).equals("Tech Talk Daily #1"));
        click(main, R.id.playImageButton);
        untilPlaying(main, "Tech Talk Daily #1");
        click(main, R.id.closeImageButton);
        until(() -> service == null);
        // The saved position stays 11, the absolute one, and not 1, the index within its page.
        assertEquals(11, AppPreferences.getInt(context, "playingPosition"));
    }

    @Test
    public void aSavedPositionPastThePageLeavesThePanelEmptyAndItsTapsHarmless() {
        // Tech Talk Daily has twelve episodes: the second page holds two, not ten.
        rememberLastEpisode(19);
        // Records exceptions from any thread instead of letting them end the run; the previous
        // handler is put back in finally.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity main = app.start(MainActivity.class, null);
            AppRun.run(1000);
            // Loading a position with no episode raised nothing.
            assertEquals("[]", crashes.toString());
            main.onNavigationItemSelected(menu(main).findItem(R.id.menu_now_playing));
            until(() -> panelState(main) == SlidingUpPanelLayout.PanelState.EXPANDED);
            // With no episode loaded, taps on the panel's title and download button must neither
            // fail nor move the panel.
            click(main, R.id.topEpisodeTitleTextView);
            click(main, R.id.downloadImageButton);
            assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panelState(main));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void panelHeartTakesOffAFavouriteMadeInTheList() {
        // Favouriting needs a signed-in user, or it opens the login screen instead.
        signUp();
        MainActivity main = openPodcastEpisodes("Tech Talk Daily");
        tapRow(1);
        untilPlaying(main, "Tech Talk Daily #12");
        // The podcast opened again lists its own copies: #11 is favourited there, not in the
        // copy playing goes on with.
        until(() -> panelState(main) == SlidingUpPanelLayout.PanelState.EXPANDED);
        // Collapses the panel, so the list underneath can be used.
        click(main, R.id.openPlayerImageButton);
        until(() -> panelState(main) == SlidingUpPanelLayout.PanelState.COLLAPSED);
        browse(main, "Tech Talk Daily");
        // Favourites #11 from the freshly loaded list; its stored record shows 1.
        row(2).findViewById(R.id.favoriteImageButton).performClick();
        assertEquals(1, progressEpisode("11").isInFavorite());
        // Next now plays the playing list's own copy of #11.
        click(main, R.id.playNextImageButton);
        untilPlaying(main, "Tech Talk Daily #11");
        // The panel's heart removes the favourite set from the list, stored as 0, instead of
        // adding it again.
        view(main, R.id.favoriteImageButton).performClick();
        assertEquals(0, progressEpisode("11").isInFavorite());
    }

    @Test
    public void panelActionsFavouriteShareInfoPodcastAndCarMode() throws Exception {
        User user = signUp();
        // The user exists on the server but the app is logged out, so the first heart tap leads to
        // LoginActivity.
        AppUser.logOut();
        MainActivity main = openPodcastEpisodes("Tech Talk Daily");
        tapRow(1);
        untilPlaying(main, "Tech Talk Daily #12");
        view(main, R.id.favoriteImageButton).performClick();
        LoginActivity login = app.until(LoginActivity.class);
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(user.getUsername());
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("secret12");
        login.findViewById(R.id.loginButton).performClick();
        app.until(MainActivity.class);
        // Back on the main screen, the heart now favourites #12, locally and on the server.
        view(main, R.id.favoriteImageButton).performClick();
        assertEquals(1, Episode.find(Episode.class, "episode_id = ?", "12").get(0).isInFavorite());
        until(() -> serverList("get-user-favorite.php", user.getUserId()).toString().contains("\"guid\":\"12\""));

        // Share may start other activities before the chooser. Each getNextStartedActivity call
        // removes one, so the loop keeps reading for up to 200 rounds of 50 ms of looper time and
        // 20 ms of sleep until it finds ACTION_SEND.
        main.findViewById(R.id.shareImageButton).performClick();
        Intent share = null;
        for (int i = 0; i < 200 && (share == null || !Intent.ACTION_SEND.equals(share.getAction())); i++) {
            AppRun.run(50);
            Thread.sleep(20);
            share = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title, then "\n\r", then the server's share page for podcast 1
        // and episode 12.
        assertEquals("Tech Talk Daily #12\n\r" + server + "/share.php?podcastid=1&episodeid=12", share.getStringExtra(Intent.EXTRA_TEXT));

        until(() -> panelState(main) == SlidingUpPanelLayout.PanelState.EXPANDED);
        // Info opens EpisodeInfoFragment in the main frame and collapses the panel.
        main.findViewById(R.id.episodeInfoImageButton).performClick();
        until(() -> main.getActiveFragment() instanceof EpisodeInfoFragment && panelState(main) == SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertTrue(AppRun.texts(main.findViewById(R.id.mainFrame), new ArrayList<String>()).contains("Tech Talk Daily #12"));
        // The episode image opens the podcast's episode list, titled with the podcast's name.
        main.findViewById(R.id.episodeImageView).performClick();
        until(() -> main.getActiveFragment() instanceof EpisodesFragment && shownList().getCount() > 3);
        assertEquals("Tech Talk Daily", text(main, R.id.centeredTitleTextView));
        // The car mode button opens CarModeActivity.
        main.findViewById(R.id.carModeImageButton).performClick();
        app.until(CarModeActivity.class);
    }

    @Test
    public void anAdCuePlaysJinglesAndTheCachedAdThenTheEpisodeResumes() throws Exception {
        MainActivity main = playTheEpisodeWithAnAdCue();
        // Clears the names recorded so far (the episode's own start), so only the ad sequence is
        // compared.
        played.clear();
        // Up to 15 s of real time for the cue at 5 s to start the first jingle.
        realtimeUntilPlayed("jingle", 150);
        // Up to another 15 s for the jingle, ad and second jingle to have started.
        for (int i = 0; i < 150 && played.size() < 3; i++) {
            realtime(100);
        }
        assertEquals("[jingle, ad, jingle]", played.toString());
        until(() -> service.get().isTrackPlaying());
        // The ad's caching was queued as a download; completing it writes the file.
        completeDownloads();
        Ad ad = Ad.find(Ad.class, "url = ?", server + "/files/ad1.mp3").get(0);
        // The cached ad lies in the app's ads directory and is not empty.
        assertTrue(ad.getLocalUrl(), ad.getLocalUrl().startsWith(Utils.getAppAdsDirectory()) && new File(ad.getLocalUrl()).length() > 0);
    }

    @Test
    public void aPauseWhileTheJingleWaitsHoldsTheAdsUntilPlay() {
        MainActivity main = playTheEpisodeWithAnAdCue();
        played.clear();
        // The cue saves the ad and prepares the jingle, which waits two seconds for the fade.
        for (int i = 0; i < 150 && Ad.count(Ad.class) == 0; i++) {
            realtime(100);
        }
        // 200 ms into the two-second wait, Pause is pressed.
        realtime(200);
        click(main, R.id.playImageButton);
        // 3 s paused runs past the end of the wait, yet the jingle must not start.
        realtime(3000);
        assertFalse(played.toString(), played.contains("jingle"));
        // Play releases the held sequence: jingle, ad, jingle, then the episode.
        click(main, R.id.playImageButton);
        for (int i = 0; i < 150 && played.size() < 3; i++) {
            realtime(100);
        }
        assertEquals("[jingle, ad, jingle]", played.toString());
        until(() -> service.get().isTrackPlaying());
    }

    @Test
    public void anotherEpisodeDuringTheAdStopsTheAd() {
        // Registers a five-second ad instead of setUp's one-second one, so it is still playing
        // when the row is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + "/files/ad1.mp3"), media(5000, "ad"));
        MainActivity main = playTheEpisodeWithAnAdCue();
        // Up to 30 s for the ad to start.
        realtimeUntilPlayed("ad", 300);
        tapRow(9);
        untilPlaying(main, "Tech Talk Daily #4");
        played.clear();
        // 6 s outlasts the five-second ad. Neither a closing jingle nor #3 starts again, so
        // nothing is recorded.
        realtime(6000);
        assertEquals("[]", played.toString());
    }

    @Test
    public void anAdThatCannotBeOpenedIsSkipped() {
        // Opening the ad's source now throws, as an unreadable file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server + "/files/ad1.mp3"), new IOException("unreadable"));
        MainActivity main = playTheEpisodeWithAnAdCue();
        played.clear();
        realtimeUntilPlayed("jingle", 150);
        // Both jingles (noted once, as they follow each other), then the episode again.
        realtime(2500);
        assertEquals("[jingle]", played.toString());
        // The episode plays again once the ad is skipped.
        until(() -> service.get().isTrackPlaying());
    }

    @Test
    public void downloadFromRowAndPanelOnlyWhenDownloadable() throws Exception {
        // The download writes to external storage, which needs these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With wifiOnly set, the request allows the Wi-Fi network only.
        AppPreferences.saveOrEditBoolean(context, "wifiOnly", true);
        MainActivity main = openPodcastEpisodes("Tech Talk Daily");
        row(1).findViewById(R.id.downloadImageButton).performClick();
        AppRun.run(500);
        DownloadManager.Request request = lastRequest();
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        // The system runs it before it knows the size, then reports half the file, then all of
        // it: the ring follows, the row ends downloaded.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        realtime(1500);
        // 3096 of 6192 bytes is 50%, which the row's ring must show.
        shadowOf(request).setTotalSize(6192);
        shadowOf(request).setBytesSoFar(3096);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        until(() -> ((CircularProgressBar) row(1).findViewById(R.id.downloadProgressBar)).getProgress() == 50f);
        // The file is fetched from the server and announced as complete.
        completeDownloads();
        // Once downloaded, the row's ring goes back to 0.
        until(() -> ((Episode) shownList().getAdapter().getItem(1)).isDownloaded()
                && ((CircularProgressBar) row(1).findViewById(R.id.downloadProgressBar)).getProgress() == 0f);
        // Local path of #12's downloaded file, checked as non-empty and later as deleted.
        String file = progressEpisode("12").getLocalUrl();
        assertTrue(new File(file).length() > 0);
        // A second tap asks, then cancels.
        row(1).findViewById(R.id.downloadImageButton).performClick();
        assertEquals(context.getString(R.string.are_you_sure_to_cancel_download), dialogMessage());
        // Confirming the cancel clears the downloaded flag and deletes the file.
        confirm();
        assertFalse(progressEpisode("12").isDownloaded());
        assertFalse(new File(file).exists());

        // With wifiOnly off, the next request allows both Wi-Fi and mobile.
        AppPreferences.saveOrEditBoolean(context, "wifiOnly", false);
        tapRow(2);
        untilPlaying(main, "Tech Talk Daily #11");
        // For a downloadable podcast the panel's download button turns visible once the episode
        // has loaded.
        until(() -> view(main, R.id.downloadImageButton).getVisibility() == View.VISIBLE);
        click(main, R.id.downloadImageButton);
        // The new request is found because it has a higher id than the row's request.
        until(() -> lastRequest() != request);
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
                shadowOf(lastRequest()).getAllowedNetworkTypes());
        completeDownloads();
        until(() -> icon(main, R.id.downloadImageButton) == R.drawable.ic_download_full);
        // #11's local file gets its own media entry under the name "file", so playing it from disk
        // shows up in played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(progressEpisode("11").getLocalUrl()), media(LENGTH, "file"));
        // Switching to #12 and back makes #11 load again, now from its downloaded file.
        tapRow(1);
        untilPlaying(main, "Tech Talk Daily #12");
        tapRow(2);
        untilPlaying(main, "Tech Talk Daily #11");
        assertTrue(played.toString(), played.contains("file"));
        // A downloaded file that can no longer be opened: the player says so.
        ShadowMediaPlayer.addException(DataSource.toDataSource(progressEpisode("11").getLocalUrl()), new FileNotFoundException());
        tapRow(1);
        untilPlaying(main, "Tech Talk Daily #12");
        tapRow(2);
        until(() -> dialogMessage().equals(context.getString(R.string.server_error_cant_play_this_episode)));

        // A podcast that isn't downloadable: no button on its rows, and the server check hides the panel's.
        browse(main, "Code Review Radio");
        // The rows of a podcast that isn't downloadable hide their download layout entirely
        // (GONE).
        assertEquals(View.GONE, row(1).findViewById(R.id.downloadButtonLayout).getVisibility());
        tapRow(1);
        untilPlaying(main, "Code Review Radio #1");
        // The panel's button ends INVISIBLE after the server answers the downloadable check.
        until(() -> view(main, R.id.downloadImageButton).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aRemovedProgressCallbackHearsNothingAndALoadingAdIsNotDownloaded() throws Exception {
        // A local record for #5, which the manager updates as the download progresses.
        Episode episode = new Episode();
        episode.setEpisodeId("5");
        episode.setUrl(server + "/files/episode5.mp3");
        episode.save();
        List<Integer> heard = new ArrayList<>();
        DownloadProgressCallback screen = new DownloadProgressCallback() {
            public void onDownloadProgressUpdate(String url, int progress) { heard.add(progress); }
            public void onDownloadCompleted(String url) { }
            public void onDownloadError(String url, String error) { }
            public void onDownloadStarted(String url) { }
        };
        AppDownloadManager manager = AppDownloadManager.getInstance(context);
        // Adds and then removes the same callback for the same URL before the download starts.
        manager.addDownloadProgressCallback(episode.getUrl(), screen);
        manager.removeDownloadProgressCallback(episode.getUrl(), screen);
        manager.startDownload(episode, "Tech Talk Daily");
        shadowOf(lastRequest()).setTotalSize(6192);
        shadowOf(lastRequest()).setBytesSoFar(3096);
        shadowOf(lastRequest()).setStatus(DownloadManager.STATUS_RUNNING);
        // The manager did handle the progress, since the record reached 50%.
        until(() -> progressEpisode("5").getDownloadedPercent() == 50);
        // Extra time, so any late callback would have arrived before the check.
        realtime(1500);
        assertEquals("[]", heard.toString());

        Ad ad = new Ad(server + "/files/ad1.mp3");
        manager.startDownloadAd(ad);
        shadowOf(lastRequest()).setStatus(DownloadManager.STATUS_RUNNING);
        // Creates an empty file at the ad's download path while its download is still running.
        new FileOutputStream(DownloadsUtils.getAdDownloadFileDirectory(Utils.removeUnwantedChars(ad.getUrl()))).close();
        // A file at the path is not enough: a running download does not count as a downloaded ad.
        assertFalse(DownloadsUtils.isDownloadedAd(ad.getUrl(), downloads()));
    }

    @Test
    public void myDownloadsListsLocalFilesSortsAndCancelRemovesTheRow() throws Exception {
        // Beta is saved before Alpha, so insertion order differs from name order.
        for (String title : new String[]{"Beta", "Alpha"}) {
            Episode episode = new Episode();
            episode.setEpisodeId(title);
            episode.setTitle(title);
            // Counts of different lengths: Alpha has more favourites, Beta more listens.
            episode.setFavorites(title.equals("Alpha") ? "10" : "9");
            episode.setListensCount(title.equals("Alpha") ? "9" : "10");
            episode.setUrl(server + "/files/" + title + ".mp3");
            // Each empty file sits in the app's base directory, named from its URL the way
            // downloads are named.
            File file = new File(Utils.getAppBaseDirectory(), Utils.removeUnwantedChars(episode.getUrl()) + ".mp3");
            new FileOutputStream(file).close();
            episode.setLocalUrl(file.getPath());
            episode.setDownloaded(true);
            episode.save();
        }
        MainActivity main = app.start(MainActivity.class, null);
        main.onNavigationItemSelected(menu(main).findItem(R.id.menu_my_downloads));
        // Three rows for the two saved episodes, which are items 0 and 1.
        until(() -> shownList().getCount() == 3);
        shadowOf(main).clickMenuItem(R.id.menuFilter);
        // Each sort is chosen by clicking the dialog's button with that label.
        clickButton(ShadowDialog.getLatestDialog(), context.getString(R.string.by_name));
        until(() -> "Alpha".equals(((Episode) shownList().getAdapter().getItem(0)).getTitle()));
        assertEquals("Beta", ((Episode) shownList().getAdapter().getItem(1)).getTitle());
        shadowOf(main).clickMenuItem(R.id.menuFilter);
        clickButton(ShadowDialog.getLatestDialog(), context.getString(R.string.most_listened));
        // Most listened puts Beta, with 10 listens, first. Compared as text, "9" would come after
        // "10"; only a numeric sort puts 10 ahead of 9.
        until(() -> "Beta".equals(((Episode) shownList().getAdapter().getItem(0)).getTitle()));
        shadowOf(main).clickMenuItem(R.id.menuFilter);
        clickButton(ShadowDialog.getLatestDialog(), context.getString(R.string.by_favorites_count));
        // By favourites count puts Alpha, with 10 favourites, first.
        until(() -> "Alpha".equals(((Episode) shownList().getAdapter().getItem(0)).getTitle()));
        // Cancelling a download in My downloads removes its row as well as the file.
        row(0).findViewById(R.id.downloadImageButton).performClick();
        confirm();
        assertEquals(2, shownList().getCount());
        assertEquals("Beta", ((Episode) shownList().getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void carModeControlsAndItsNowPlayingCheck() {
        MainActivity main = app.start(MainActivity.class, null);
        // The car mode button is in the drawer's header view.
        AppRun.header(main).findViewById(R.id.carModeButton).performClick();
        CarModeActivity car = app.until(CarModeActivity.class);
        serve();
        // performClick without serve: with nothing in now playing, the dialog shows and no service
        // intent is started.
        car.findViewById(R.id.playImageButton).performClick();
        assertEquals(context.getString(R.string.no_tracks_found_in_now_playing_list), dialogMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The resume path reads these preferences: podcast "0" and episode "5", with the local #5
        // record saved below.
        AppPreferences.saveString(context, "lastPlayedPodcastId", "0");
        Episode episode = new Episode();
        episode.setEpisodeId("5");
        episode.setTitle("Tech Talk Daily #5");
        episode.setUrl(server + "/files/episode5.mp3");
        episode.save();
        AppPreferences.saveString(context, "lastPlayedEpisodeId", "5");
        click(car, R.id.playImageButton);
        until(() -> service != null && service.get().isTrackPlaying() && icon(car, R.id.playImageButton) == R.drawable.pause_car);
        assertEquals("Tech Talk Daily #5", text(car, R.id.episodeTitleTextView));
        // Seeking to half of ten minutes puts the label at 05:00 or later. Both strings are
        // zero-padded mm:ss, so a text comparison orders them correctly.
        touch(car.findViewById(R.id.currentTimeSeekBar), 0.5f);
        until(() -> text(car, R.id.currentTimeTextView).compareTo("05:00") >= 0);
        click(car, R.id.playImageButton);
        until(() -> icon(car, R.id.playImageButton) == R.drawable.play_car && !service.get().isTrackPlaying());
        // Exit finishes the car mode screen.
        car.findViewById(R.id.exitLayout).performClick();
        assertTrue(car.isFinishing());
    }

    @Test
    public void carListsPageRefreshShowEmptyAndPlayTheTappedList() throws Exception {
        User user = signUp();
        // Favourites #1 to #12 on the server through the app's connection manager, passing no
        // callback.
        for (int i = 1; i <= 12; i++) {
            ConnectionManagerProvider.getNewConnectionManager(context).addToFavorite(String.valueOf(i), null);
        }
        until(() -> serverList("get-user-favorite.php", user.getUserId()).length() == 12);
        CarModeActivity car = app.start(CarModeActivity.class, null);
        // Nothing has been downloaded, so the downloads list shows its empty image.
        car.findViewById(R.id.carDownloadButton).performClick();
        CarEpisodesActivity downloads = app.until(CarEpisodesActivity.class);
        until(() -> downloads.findViewById(R.id.emptyImageView).getVisibility() == View.VISIBLE);
        downloads.findViewById(R.id.exitLayout).performClick();
        app.until(CarModeActivity.class);

        car.findViewById(R.id.carFavoriteButton).performClick();
        CarEpisodesActivity favourites = app.until(CarEpisodesActivity.class);
        // The first page of favourites shows 11 rows.
        until(() -> shownList().getCount() == 11);
        assertTrue(favourites.findViewById(R.id.emptyImageView).getVisibility() != View.VISIBLE);
        // Scrolls to the last row, then drags up 60 px from the list's middle to load more, which
        // gives 13 rows.
        shownList().setSelection(10);
        AppRun.run(100);
        drag(shownList(), shownList().getHeight() / 2f, -60);
        until(() -> shownList().getCount() == 13);
        shownList().setSelection(0);
        AppRun.run(200);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) favourites.findViewById(R.id.swipeRefreshLayout);
        // Drags down from near the top by half the layout's height, which starts the refresh.
        drag(refresh, 10, refresh.getHeight() / 2f);
        assertTrue(refresh.isRefreshing());
        // The spinner's animation, which calls the listener at its end, runs on drawn frames: none here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        until(() -> shownList().getCount() == 11);

        // Titles of items 2 and 3, the tapped episode and the one Next should reach.
        String title = ((Episode) shownList().getAdapter().getItem(2)).getTitle();
        String next = ((Episode) shownList().getAdapter().getItem(3)).getTitle();
        tapRow(2);
        // Tapping a row returns to car mode and plays the tapped list.
        app.until(() -> app.top() == car);
        until(() -> service != null && service.get().isTrackPlaying() && text(car, R.id.episodeTitleTextView).equals(title));
        click(car, R.id.nextButton);
        until(() -> text(car, R.id.episodeTitleTextView).equals(next));
        click(car, R.id.previousButton);
        until(() -> text(car, R.id.episodeTitleTextView).equals(title));
    }

    @Test
    public void oldAdFilesAreDeletedAtStartAndOnesCachedByAPlayKept() throws Exception {
        // An old cached ad: a file in the ads directory whose record was last played 8 days ago
        // (691,200,000 ms).
        File old = new File(Utils.getAppAdsDirectory(), "old.mp3");
        new FileOutputStream(old).close();
        Ad stale = new Ad(server + "/files/old.mp3");
        stale.setLocalUrl(old.getPath());
        stale.setLastPlayingTime(System.currentTimeMillis() - 8 * 24L * 60 * 60 * 1000);
        stale.save();
        // The ad cue of #3 plays the ad and caches it.
        MainActivity main = playTheEpisodeWithAnAdCue();
        realtimeUntilPlayed("ad", 300);
        completeDownloads();
        File cached = new File(Ad.find(Ad.class, "url = ?", server + "/files/ad1.mp3").get(0).getLocalUrl());
        assertTrue(cached.exists());
        // Starting the app deletes old ad files.
        app.start(StartPointActivity.class, null);
        assertFalse(old.exists());
        // The ad that was just played and cached is kept.
        assertTrue(cached.exists());
    }

    @Test
    public void listeningAndDownloadCountsReachTheServer() throws Exception {
        // The download writes to external storage, which needs these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Counts are read for user "-1" before the test touches #11.
        int listens = serverEpisode("-1", "11").getInt("listeners");
        int downloads = serverEpisode("-1", "11").getInt("downloads");
        openPodcastEpisodes("Tech Talk Daily");
        // One download and one play of #11 (row 2) must each add exactly one to the server's
        // counts.
        row(2).findViewById(R.id.downloadImageButton).performClick();
        tapRow(2);
        until(() -> serverEpisode("-1", "11").getInt("listeners") == listens + 1
                && serverEpisode("-1", "11").getInt("downloads") == downloads + 1);
    }

    // ---- helpers ----

    /** The host's download manager, whose rows also give their sizes through getInt, as a device's do. */
    @Implements(DownloadManager.class)
    public static class DownloadsWithSizes extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Status keeps its own getInt. Every other column is read through getLong, so
                    // a size such as 6192 reads back the same through getInt.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    private ShadowMediaPlayer.MediaInfo media(int length, String name) {
        // Robolectric's MediaInfo takes the duration and the preparation delay, here 10 ms.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length, 10);
        // The stand-in may run an event more than once; a start is noted once.
        info.scheduleEventAtOffset(1, (player, shadow) -> {
            // Adds the name only when it differs from the last one, so two jingles in a row are
            // recorded once.
            if (played.isEmpty() || !played.get(played.size() - 1).equals(name)) {
                played.add(name);
            }
        });
        return info;
    }

    /** Starts the main screen and walks drawer → Categories → Technology → the podcast's episodes. */
    /** Plays Tech Talk Daily #3, whose ad cue is at 5 s, from its podcast's list. */
    private MainActivity playTheEpisodeWithAnAdCue() {
        // Row 10 of the first page is #3.
        MainActivity main = openPodcastEpisodes("Tech Talk Daily");
        tapRow(10);
        untilPlaying(main, "Tech Talk Daily #3");
        return main;
    }

    /**
     * Opens the episode list of the named podcast in a freshly started MainActivity.
     */
    private MainActivity openPodcastEpisodes(String podcastName) {
        MainActivity main = app.start(MainActivity.class, null);
        browse(main, podcastName);
        return main;
    }

    private void browse(MainActivity main, String podcastName) {
        // Opens Categories from the drawer, then taps the first category.
        main.onNavigationItemSelected(menu(main).findItem(R.id.menu_categories));
        until(() -> shownList().getCount() > 1);
        tapRow(0);
        // The wait ends only when the list holds Podcast items, not the categories.
        until(() -> shownList().getCount() > 5 && shownList().getAdapter().getItem(0) instanceof Podcast);
        ListView podcasts = shownList();
        // Taps every podcast with that name; nothing stops after the first match.
        for (int i = 0; i < podcasts.getCount(); i++) {
            Object item = podcasts.getAdapter().getItem(i);
            if (item instanceof Podcast && podcastName.equals(((Podcast) item).getPodcastName())) {
                tapRow(i);
            }
        }
        // The wait ends only when a different list has replaced the podcasts and row 1 is laid
        // out, so row(1) can be used at once.
        until(() -> shownList() != podcasts && shownList().getCount() > 2 && row(1) != null);
    }

    private static Menu menu(MainActivity main) {
        // The drawer's menu, whose items are selected directly by calling
        // onNavigationItemSelected.
        return ((NavigationView) main.findViewById(R.id.menuNavigation)).getMenu();
    }

    private ListView shownList() {
        List<View> found = new ArrayList<>();
        // Searches only the top activity's window, and only subtrees that are shown.
        find(app.top().getWindow().getDecorView(), R.id.contentListView, found);
        // Several lists may be shown at once; this takes the last one found in a depth-first walk,
        // or null if there is none.
        return found.isEmpty() ? null : (ListView) found.get(found.size() - 1);
    }

    private static void find(View view, int id, List<View> found) {
        // A hidden view is neither collected nor searched, so lists on hidden fragments are never
        // returned.
        if (view.isShown() && view.getId() == id) {
            found.add(view);
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private View row(int position) {
        ListView list = shownList();
        // Turns an adapter position into a child index; the result is null when that row is not
        // laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tapRow(int position) {
        // The expanded player covers the list; a user first pulls it down.
        Activity top = app.top();
        if (top instanceof MainActivity && panelState(top) == SlidingUpPanelLayout.PanelState.EXPANDED) {
            click(top, R.id.openPlayerImageButton);
            until(() -> panelState(top) == SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        ListView list = shownList();
        // Builds the row from the adapter and clicks it with id equal to position, so a row can be
        // tapped without being laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Delivers any service intent the tap started.
        serve();
    }

    /** The view with that id, in the player panel when there is one (list rows reuse some ids). */
    private static View view(Activity activity, int id) {
        ViewGroup sliding = (ViewGroup) activity.findViewById(R.id.slidingLayout);
        // The second child of SlidingUpPanelLayout is its sliding panel, which is searched first.
        View inPanel = sliding == null ? null : sliding.getChildAt(1).findViewById(id);
        return inPanel != null ? inPanel : activity.findViewById(id);
    }

    private void click(Activity activity, int id) {
        // Serves before and after running 100 ms: first the intents the click started, then any
        // the service's reaction started.
        view(activity, id).performClick();
        serve();
        AppRun.run(100);
        serve();
    }

    /** A finger down and up at that share of the bar's width. */
    private static void touch(View bar, float share) {
        long now = SystemClock.uptimeMillis();
        // For example, a bar 1000 px wide with 20 px padding on each side, at share 0.5, gives x =
        // 20 + 0.5 × 960 = 500.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // The up event comes 50 ms after the down, at the same point, so the bar reads a tap and
        // not a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** A finger moving down (or up, for a negative distance) from that height. */
    private static void drag(View view, float y, float distance) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each covering a tenth of the distance: −60 moves 6 px up per
        // step. The up event comes at 1000 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x, y + distance * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    private static int icon(Activity activity, int id) {
        // The drawable's resource id, as recorded by its Robolectric shadow, so it can be compared
        // with R.drawable values.
        return shadowOf(((ImageView) view(activity, id)).getDrawable()).getCreatedFromResId();
    }

    private static SlidingUpPanelLayout.PanelState panelState(Activity activity) {
        return ((SlidingUpPanelLayout) activity.findViewById(R.id.slidingLayout)).getPanelState();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        // Returns "" when there is no dialog or no message view, so until conditions can compare
        // without a null check.
        return message == null ? "" : message.getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the confirmed action 300 ms to finish.
        AppRun.run(300);
    }

    private static void clickButton(Dialog dialog, String text) {
        List<View> buttons = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), buttons);
        for (View button : buttons) {
            // Every button with that label is clicked, not only the first.
            if (button instanceof Button && text.equals(((Button) button).getText().toString())) {
                button.performClick();
            }
        }
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static Notification notification() {
        // PlayService's notification is read by its id, 15.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(15);
    }

    private static String actions(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            // The action titles joined with single spaces, for example "Pause Next Exit".
            titles.append(titles.length() > 0 ? " " : "").append(action.title);
        }
        return titles.toString();
    }

    private static Episode progressEpisode(String guid) {
        // The first stored Episode with that id; it fails if there is none.
        return Episode.find(Episode.class, "episode_id = ?", guid).get(0);
    }

    private static int progress(String guid) {
        return progressEpisode(guid).getPlayProgress();
    }

    private void untilPlaying(Activity activity, String title) {
        // The wait ends only when the service is playing and the panel shows the title.
        until(() -> service != null && service.get().isTrackPlaying() && text(activity, R.id.episodeTitleTextView).equals(title));
    }

    private static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static DownloadManager.Request lastRequest() {
        Cursor cursor = downloads().query(new DownloadManager.Query());
        long id = 0;
        while (cursor.moveToNext()) {
            // Download ids only grow, so the highest one is the newest request.
            id = Math.max(id, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        cursor.close();
        return shadowOf(downloads()).getRequest(id);
    }

    /** The download manager's part: fetch each queued file, mark it done and announce it. */
    private void completeDownloads() throws Exception {
        Cursor cursor = downloads().query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
            // Downloads already finished are left alone, so calling this twice does not fetch a
            // file again.
            if (shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            // Copies the server's file to the destination the app asked for, in 8 KB reads.
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
                 OutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The broadcast carries the download id, the way the app's receiver expects it from
            // the system.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        cursor.close();
        // Gives the receiver 300 ms to handle the broadcasts.
        AppRun.run(300);
    }

    /** Lets time pass as on a device, for the player's once-a-second timer. */
    /** Passes real time in 100 ms steps, at most steps of them, until the sound has played. */
    private void realtimeUntilPlayed(String sound, int steps) {
        // For example, steps = 150 allows at most 15 s.
        for (int i = 0; i < steps && !played.contains(sound); i++) {
            realtime(100);
        }
    }

    private void realtime(long millis) {
        // Runs in 100 ms steps, rounding up: 250 ms becomes three steps. Each step moves the main
        // looper's clock forward and also sleeps for real, so both posted tasks and work timed by
        // the wall clock move on, and then serves.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the test as an unchecked failure.
                throw new IllegalStateException(e);
            }
            serve();
        }
    }

    /** Signs a new user up on the server and keeps them signed in, as the sign-up screen does. */
    private User signUp() {
        // nanoTime makes the name unique, since users stay on the server between tests.
        String name = "player" + System.nanoTime();
        User user = new User(name, "secret12");
        user.setEmail(name + "@mail.example");
        // The sign-up goes through the app's login manager, with AppRun.account supplying the
        // callback and returning the user it gets back.
        User done = (User) AppRun.account(c -> LoginManagerProvider.getNewLoginManager(context).signUp(user, c));
        AppUser.saveUser(done);
        // Saves the user and the flag, so screens treat the app as logged in.
        AppPreferences.saveOrEditBoolean(context, "IsLoginUser", true);
        return done;
    }

    /** What the server now holds: a list reply for the user, read through the app's own client. */
    private static JSONArray serverList(String endpoint, String userId) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Requests up to 100 items, offset 0, of type all, for that user.
        params.put("post_data", "{'user_id':\"" + userId + "\",'limit':\"100\",'offset':\"0\",'type':\"all\"}");
        // Queries the server through the app's own network client, without any screen.
        return new JSONArray(new NetworkClientManager().request("https://podcast-api.example/web-services/" + endpoint, params));
    }

    private static JSONObject serverEpisode(String userId, String guid) throws Exception {
        // Finds the episode by guid in the user's last episodes; returns null when it is absent.
        JSONArray episodes = serverList("last-episodes.php", userId);
        for (int i = 0; i < episodes.length(); i++) {
            if (episodes.getJSONObject(i).getString("guid").equals(guid)) {
                return episodes.getJSONObject(i);
            }
        }
        return null;
    }

    /** Hands each intent the app started for a service to PlayService, as the system does. */
    private void serve() {
        // Drains every queued service start, including the ones that deliver itself causes.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            deliver(intent);
        }
    }

    /** A tap on a notification button: the system resolves its (implicit) intent through the manifest. */
    private void tap(Notification.Action action) {
        // A notification action must carry a service PendingIntent; its saved intent is what the
        // system would start.
        assertTrue(shadowOf(action.actionIntent).isServiceIntent());
        deliver(shadowOf(action.actionIntent).getSavedIntent());
        serve();
    }

    private void deliver(Intent intent) {
        // Resolves the intent through the manifest, as the system would; intents for other
        // services are dropped.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || !info.serviceInfo.name.equals(PlayService.class.getName())) {
            return;
        }
        if (service == null) {
            // The first intent creates the service; later ones reuse the same instance.
            service = Robolectric.buildService(PlayService.class, intent).create();
        }
        // Each delivery passes flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
        // When the service has stopped itself (Exit or Close), it is destroyed and forgotten, so
        // the next intent creates a new one.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    private void until(Callable<Boolean> condition) {
        app.until(() -> {
            // Delivers service intents on every poll, so the service reacts while the condition is
            // being awaited.
            serve();
            // A display frame: the sliding panel moves on frames, and nothing draws here.
            View sliding = app.top() == null ? null : app.top().findViewById(R.id.slidingLayout);
            if (sliding != null) {
                sliding.computeScroll();
            }
            return condition.call();
        });
    }
}
