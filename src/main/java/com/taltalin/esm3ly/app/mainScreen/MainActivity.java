/*
 * Runs the app's main screen. It combines a navigation drawer that swaps top-level fragments into
 * R.id.mainFrame, a sliding-up player panel and download progress for the episode now in the
 * player. User actions are mostly sent on: playback commands go as intents to PlayService, and
 * favorites, share links and subscriptions go to ConnectionManager. Playback events come back
 * through the onSound* callbacks and redraw the panel. The playback position is shared through the
 * "current" preference, which is written on pause, time updates, play taps and night-mode switches
 * and read whenever the panel is redrawn. Top-level fragments carry the back-stack tag "ignore",
 * which updateBackIcon and onBackPressed use to tell menu screens from screens opened inside them.
 */
package com.taltalin.esm3ly.app.mainScreen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.aboutScreen.AboutFragment;
import com.taltalin.esm3ly.app.carModeScreen.CarModeActivity;
import com.taltalin.esm3ly.app.categoriesScreen.CategoriesFragment;
import com.taltalin.esm3ly.app.episodeInfoScreen.EpisodeInfoFragment;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.app.episodesScreen.EpisodesFragment;
import com.taltalin.esm3ly.app.news.NewsFragment;
import com.taltalin.esm3ly.app.notificationScreen.NotificationsFragment;
import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.app.podcastsScreen.PodcastsFragment;
import com.taltalin.esm3ly.app.settingsScreen.SettingsFragment;
import com.taltalin.esm3ly.core.BasePlayActivity;
import com.taltalin.esm3ly.core.callbacks.CheckEpisodeDownloadableCallback;
import com.taltalin.esm3ly.core.callbacks.GetEpisodesCallback;
import com.taltalin.esm3ly.core.callbacks.GetShareUrlCallback;
import com.taltalin.esm3ly.core.dialogs.OptionsDialog;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.managers.downloadManager.AppDownloadManager;
import com.taltalin.esm3ly.core.managers.downloadManager.DownloadProgressCallback;
import com.taltalin.esm3ly.core.managers.downloadManager.DownloadsUtils;
import com.taltalin.esm3ly.core.managers.oldDatabaseTransition.OldDatabase;
import com.taltalin.esm3ly.core.models.Sound;
import com.taltalin.esm3ly.core.services.PlayService;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.appBaseScreen.MainActivityController;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.managers.facebook.FacebookManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.core.services.RegistrationIntentService;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.signUpScreen.SignUpActivity;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoader;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.crashlytics.android.Crashlytics;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.Twitter;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

/**
 * One activity serves as the drawer listener, click listener for every header and player button,
 * back-stack listener, seek bar listener and download progress listener. Each callback below
 * therefore dispatches on the view id or URL it receives.
 */
@SuppressLint("SetTextI18n")
public class MainActivity extends BasePlayActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, MainActivityController, FragmentManager.OnBackStackChangedListener,
        SeekBar.OnSeekBarChangeListener,
        DownloadProgressCallback {

    /**
     * Request code for LoginActivity. onActivityResult treats it the same as SIGN_UP_REQUEST: it
     * reloads the news screen and offers migration of old local data.
     */
    private static final int LOGIN_REQUEST = 4;
    private static final int SIGN_UP_REQUEST = 5;
    /**
     * Request code for the runtime storage permission request made from the download button.
     * onRequestPermissionsResult matches it and repeats the button click when every permission was
     * granted.
     */
    private static final int STORAGE_REQUEST = 1338;
    /**
     * Filled only by getLastEpisodeOpen, with one page of episodes fetched for the last podcast or
     * the single stored last episode; currentEpisode is picked from it by playingPosition.
     */
    private List<Episode> mEpisodes;
    /**
     * Top-level fragments are cached so that drawer selections reuse them. newsFragment is set
     * back to null after login or logout so that a new NewsFragment is built for the changed user.
     */
    private BaseFragment newsFragment;
    private BaseFragment categoriesFragment;
    private DrawerLayout drawerLayout;
    /**
     * Red dot in the drawer header. It is shown in setUpViews only while the "hasNotifications"
     * preference is true, and hidden when notifications are opened from the header or from a
     * notification intent.
     */
    private View notificationBadge;
    private NavigationView navigationView;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private TextView mCenteredTitleTextView;
    private BaseFragment myPodcastsFragment;
    private BaseFragment mAboutFragment;
    private BaseFragment myFavoritesFragment;
    private BaseFragment myDownloadsFragment;
    private TextView loginTextView;
    private TextView registerTextView;
    private TextView slashTextView;
    private CircularImageView userPhotoImageView;
    private TextView episodeTitleTextView;
    private TextView topEpisodeTitleTextView;
    private TextView currentTimeText;
    private SlidingUpPanelLayout slidingLayout;
    private FragmentManager fragmentManager;
    private ImageButton openPlayerImageButton;
    private ImageButton playImageButton;
    private ImageButton downloadImageButton;
    private ImageButton favoriteImageButton;
    private ProgressWheel preparingProgressBar;
    private AppCompatSeekBar currentTimeSeekBar;
    private TextView currentTimeTextView;
    private TextView totalTimeTextView;
    private AppImageLoader imageLoader;
    private CircularProgressBar downloadProgressBar;
    private ImageView episodeImageView;
    /**
     * Episode shown in the player panel. It is set by onSoundPreparing and getLastEpisodeOpen, and
     * reloaded from the database on download and favorite taps. The download callbacks compare
     * incoming URLs with its URL.
     */
    private Episode currentEpisode;
    /**
     * True while the panel is expanded, as set by the panel listener. It decides whether tapping
     * the top title opens the podcast's episodes or expands the panel.
     */
    private boolean isPlayerOpened;
    private ConnectionManager connectionManager;
    private AppDownloadManager downloadManager;
    /**
     * Duration and position in milliseconds from the last onSoundTimeUpdated call. The skip
     * buttons seek from them, and several handlers store episodeCurrentPosition in the "current"
     * preference.
     */
    private int episodeDuration;
    private int episodeCurrentPosition;
    private ImageView logoutButton;
    /**
     * Index of the last played episode in the podcast's list, read from the "playingPosition"
     * preference. getLastEpisodeOpen reduces it to an index inside a page of ten episodes.
     */
    private int playingPosition = 0;

    static {
        // Runs once when the class loads, before any layout is inflated. This lets AppCompat load
        // vector drawables from resources for every later inflation.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {

    }

    /**
     * This screen supplies neither a store nor an action creator; both getters return null, and
     * the event handler above is empty.
     */
    @Override
    protected Store getActivityStore() {
        return null;
    }

    @Override
    protected ActionsCreator getActivityActionCreator() {
        return null;
    }

    /**
     * Handles two ways of entering the screen after the base setup. A data URI with a "podcastid"
     * query parameter opens that podcast's episode list marked "fromWeb". Otherwise, an
     * "openPodcast" extra clears the notification flag and opens the podcast named in the
     * "podcastId" extra.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data != null) {
            // getQueryParameter gives null when the parameter is absent, so a URI without it opens
            // nothing; the extras branch is an else and is not tried either.
            String podcastId = data.getQueryParameter("podcastid");
            if (podcastId != null) {
                Podcast podcast = new Podcast();
                podcast.setPodcastId(podcastId);
                EpisodesFragment fragment = new EpisodesFragment();
                fragment.setTitle(getString(R.string.podcast_episodes));
                Bundle bundle = new Bundle();
                bundle.putParcelable("podcast", podcast);
                bundle.putBoolean("fromWeb", true);
                fragment.setArguments(bundle);
                addFragment(fragment);
            }
        } else if (getIntent() != null && getIntent().getBooleanExtra("openPodcast", false)) {
            // Clears the flag that setUpViews reads, so the badge stays hidden on later launches.
            // The null check covers a badge that has not been looked up yet.
            AppPreferences.saveOrEditBoolean(getApplicationContext(), "hasNotifications", false);
            if (notificationBadge != null) {
                notificationBadge.setVisibility(View.INVISIBLE);
            }
            // The extra may be missing, in which case a Podcast with a null id is still built and
            // passed on.
            String podcastId = getIntent().getStringExtra("podcastId");
            Podcast podcast = new Podcast();
            podcast.setPodcastId(podcastId);
            EpisodesFragment fragment = new EpisodesFragment();
            fragment.setTitle(getString(R.string.podcast_episodes));
            Bundle bundle = new Bundle();
            bundle.putParcelable("podcast", podcast);
            fragment.setArguments(bundle);
            addFragment(fragment);
        }
    }

    /**
     * Builds the drawer toggle that drives the toolbar home icon, and sets the toolbar as the
     * action bar. The centred title TextView found here receives fragment titles later, because
     * the action bar's own title is blanked.
     */
    @Override
    protected void setUpToolbar() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        if (toolbar != null) {
            mCenteredTitleTextView = (TextView) toolbar.findViewById(R.id.centeredTitleTextView);
            // Both drawer transitions rebuild the options menu and resync the toggle, so the
            // hamburger or arrow matches the drawer's final state.
            actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_menu, R.string.close_menu) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    MainActivity.this.invalidateOptionsMenu();
                    syncState();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    MainActivity.this.invalidateOptionsMenu();
                    syncState();
                }
            };
            drawerLayout.setDrawerListener(actionBarDrawerToggle);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                // The back arrow is the default home indicator. syncState shows the drawer icon
                // while the toggle's indicator is enabled, and updateBackIcon switches between the
                // two as the back stack changes.
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("");
            }
            actionBarDrawerToggle.syncState();
        }
    }

    /**
     * Wires the whole screen: crash reporting, first-install registration, player panel views and
     * listeners, drawer menu fonts and header buttons, and the back-stack listener. It ends by
     * pushing the first top-level fragment. The views looked up here are used without null checks
     * by most handlers below, so those handlers depend on this having run.
     */
    @Override
    protected void setUpViews() {

        //#:Setup Fabric
        Fabric.with(this, new Crashlytics());

        //#:Make Sure Installation is done
        if (!AppPreferences.getBoolean(getApplicationContext(), "isInstallationDone")) {
            // A stored token of "0" counts as no token, the same way "0" marks an absent id
            // elsewhere in this class. Registration via init only runs when a real token exists
            // and installation is not yet marked done. The equals call assumes getString never
            // returns null.
            if (!AppPreferences.getString(getApplicationContext(), "tokenid").equals("0")) {
                ConnectionManagerProvider
                        .getNewConnectionManager(getApplicationContext()).init();
            } else {
                // No token yet: fetch it; a later start then sends the installation.
                startService(new Intent(getApplicationContext(), RegistrationIntentService.class));
            }
        }

        if (AppUser.getCurrentUser() != null) {
        }

        //#:SlideUpPanel Setup
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingLayout);
        openPlayerImageButton = (ImageButton) findViewById(R.id.openPlayerImageButton);
        playImageButton = (ImageButton) findViewById(R.id.playImageButton);
        downloadImageButton = (ImageButton) findViewById(R.id.downloadImageButton);
        ImageButton episodeInfoImageButton = (ImageButton) findViewById(R.id.episodeInfoImageButton);
        ImageButton carModeImageButton = (ImageButton) findViewById(R.id.carModeImageButton);
        ImageButton backwardSecondsImageButton = (ImageButton) findViewById(R.id.backwardSecondsImageButton);
        ImageButton forwardSecondsImageButton = (ImageButton) findViewById(R.id.forwardSecondsImageButton);
        favoriteImageButton = (ImageButton) findViewById(R.id.favoriteImageButton);
        ImageButton closeImageButton = (ImageButton) findViewById(R.id.closeImageButton);
        ImageButton shareImageButton = (ImageButton) findViewById(R.id.shareImageButton);
        preparingProgressBar = (ProgressWheel) findViewById(R.id.preparingProgressBar);
        ImageButton playPreviousImageButton = (ImageButton) findViewById(R.id.playPreviousImageButton);
        ImageButton playNextImageButton = (ImageButton) findViewById(R.id.playNextImageButton);
        episodeImageView = (ImageView) findViewById(R.id.episodeImageView);

        currentTimeSeekBar = (AppCompatSeekBar) findViewById(R.id.currentTimeSeekBar);
        currentTimeTextView = (TextView) findViewById(R.id.currentTimeTextView);
        currentTimeText = (TextView) findViewById(R.id.currentTimeText);
        totalTimeTextView = (TextView) findViewById(R.id.totalTimeTextView);
        topEpisodeTitleTextView = (TextView) findViewById(R.id.topEpisodeTitleTextView);
        episodeTitleTextView = (TextView) findViewById(R.id.episodeTitleTextView);
        downloadProgressBar = (CircularProgressBar) findViewById(R.id.downloadProgressBar);
        // The download ring starts fully transparent. The download callbacks fade it in and out,
        // and onDownloadProgressUpdate tests for exactly 0.0 to decide whether to fade it in
        // again.
        if (downloadProgressBar != null) {
            //# Download Progress bar invisible at first
            downloadProgressBar.setAlpha(0.0f);
        }

        // Each call to getNewConnectionManager creates a new manager, while the download manager
        // is a shared instance. That shared instance is why onSoundPreparing registers this
        // activity for a specific URL.
        connectionManager = ConnectionManagerProvider.getNewConnectionManager(getApplicationContext());
        downloadManager = AppDownloadManager.getInstance(getApplicationContext());

        // The seek bar works in percent, not milliseconds. Every write converts position divided
        // by duration times 100, and onProgressChanged sends that percent to the service as
        // "progress".
        currentTimeSeekBar.setMax(100);
        currentTimeSeekBar.setOnSeekBarChangeListener(this);

        //#region Sets Click Listeners
        openPlayerImageButton.setOnClickListener(this);
        playImageButton.setOnClickListener(this);
        // findViewById returns null when the inflated layout lacks the id, so these optional
        // buttons are null-checked. The buttons wired just above are assumed present.
        if (playNextImageButton != null) {
            playNextImageButton.setOnClickListener(this);
        }
        if (playPreviousImageButton != null) {
            playPreviousImageButton.setOnClickListener(this);
        }
        downloadImageButton.setOnClickListener(this);
        favoriteImageButton.setOnClickListener(this);
        if (closeImageButton != null) {
            closeImageButton.setOnClickListener(this);
        }
        if (shareImageButton != null) {
            shareImageButton.setOnClickListener(this);
        }
        if (episodeInfoImageButton != null) {
            episodeInfoImageButton.setOnClickListener(this);
        }
        if (carModeImageButton != null) {
            carModeImageButton.setOnClickListener(this);
        }
        if (backwardSecondsImageButton != null) {
            backwardSecondsImageButton.setOnClickListener(this);
        }
        if (forwardSecondsImageButton != null) {
            forwardSecondsImageButton.setOnClickListener(this);
        }
        //#endregion

        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelCollapsed(View panel) {
                // When collapsed, the compact time label is shown and the top line shows the
                // episode title. The time comes from the saved "current" preference rather than
                // from episodeCurrentPosition.
                isPlayerOpened = false;
                currentTimeText.setVisibility(View.VISIBLE);
                if (currentEpisode != null) {
                    Log.e("title", currentEpisode.getTitle());
                    Log.e("name", currentEpisode.getPodcastName());
                }
                openPlayerImageButton.setImageResource(R.drawable.arrow_up);
                if (topEpisodeTitleTextView != null && currentEpisode != null) {
                    topEpisodeTitleTextView.setText(currentEpisode.getTitle());
                    currentTimeText.setText(Utils.getTime(AppPreferences.getInt(MainActivity.this, "current")));
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
                // When expanded, the top line shows the podcast name and the bar is recomputed
                // from the saved position. For example, current 90000 and duration 360000 give
                // 0.25 times 100, which is 25. With a zero duration, float division gives
                // Infinity, or NaN when current is also 0; the int cast turns these into
                // Integer.MAX_VALUE or 0.
                isPlayerOpened = true;
                openPlayerImageButton.setImageResource(R.drawable.arrow_down);
                if (topEpisodeTitleTextView != null && currentEpisode != null) {
                    topEpisodeTitleTextView.setText(currentEpisode.getPodcastName());
                    int current = AppPreferences.getInt(MainActivity.this, "current");
                    totalTimeTextView.setText(Utils.getTime(currentEpisode.getDuration()));
                    currentTimeTextView.setText(Utils.getTime(current));
                    float currentTime = (((float) current / (float) (currentEpisode.getDuration())) * 100f);
                    currentTimeSeekBar.setProgress((int) currentTime);
                }
                currentTimeText.setVisibility(View.GONE);
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });

        //#region Setup Navigation Menu
        navigationView = (NavigationView) findViewById(R.id.menuNavigation);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
        assert navigationView != null;
        // From here on navigationView is dereferenced without a null check, so the layout must
        // contain R.id.menuNavigation.
        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            // for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    Utils.applyFontToMenuItem(this, subMenuItem);
                }
            }

            Utils.applyFontToMenuItem(this, mi);
        }

        assert navigationView != null;
        // Header view 0 holds the profile area and the quick-action icons. logoutButton and
        // notificationBadge are kept as fields because showUserProfile and the click handlers
        // toggle their visibility later.
        loginTextView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.loginTextView);
        registerTextView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.registerTextView);
        slashTextView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.slashTextView);
        userPhotoImageView = (CircularImageView) navigationView.getHeaderView(0).findViewById(R.id.userPhotoImageView);
        ImageView notificationButton = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.notificationButton);
        notificationBadge = navigationView.getHeaderView(0).findViewById(R.id.notificationBadge);
        ImageView carModeButton = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.carModeButton);
        ImageView nightmode_imageview = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.nightmode_imageview);
        ImageView settingsButton = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.settingsButton);
        logoutButton = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.logoutButton);

        // Shown only while the flag is true. The notification button and the notification intent
        // in onCreate hide it again.
        if (AppPreferences.getBoolean(getApplicationContext(), "hasNotifications", false)
                && notificationBadge != null) {
            notificationBadge.setVisibility(View.VISIBLE);
        }

        loginTextView.setOnClickListener(this);
        registerTextView.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        notificationButton.setOnClickListener(this);
        carModeButton.setOnClickListener(this);
        userPhotoImageView.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        episodeImageView.setOnClickListener(this);
        topEpisodeTitleTextView.setOnClickListener(this);
        nightmode_imageview.setOnClickListener(this);
        //#endregion

        fragmentManager = getSupportFragmentManager();
        // Every commit or pop from here on runs onBackStackChanged, which updates the home icon
        // and the centred title.
        fragmentManager.addOnBackStackChangedListener(this);
        Log.d("VisitFirstTime",AppPreferences.getBoolean(getApplicationContext(), "VisitFirstTime", false)+"");
        // While "VisitFirstTime" is true, the categories screen is pushed once and the flag is
        // cleared. Later launches push the news screen and restore the last played episode. Only
        // that later path calls getLastEpisodeOpen.
        if (AppPreferences.getBoolean(getApplicationContext(), "VisitFirstTime")) {
            navigationView.setCheckedItem(R.id.menu_categories);
            if (newsFragment == null) {
                categoriesFragment = new CategoriesFragment();
            }
            categoriesFragment.setTitle(getString(R.string.categories));
            // "ignore" marks a top-level entry. updateBackIcon keeps the drawer icon for it, and
            // onBackPressed finishes the activity instead of popping it.
            String tag = "ignore";
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.mainFrame, categoriesFragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
            // Written as false after the first use, so every later launch takes the news branch.
            AppPreferences.saveOrEditBoolean(getApplicationContext(), "VisitFirstTime", false);
        } else {
            Log.d("callnewsFragment","yes");
            navigationView.setCheckedItem(R.id.menu_em3ly_news);
            if (newsFragment == null) {
                newsFragment = new NewsFragment();
            }
            newsFragment.setTitle(getString(R.string.esm3ly_news));
            String tag = "ignore";
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.mainFrame, newsFragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();

            // Runs only on the news branch. It fills the collapsed panel with the episode played
            // last, without starting playback.
            getLastEpisodeOpen();
        }
    }

    /**
     * Returns the fragment of the newest back-stack entry by looking it up under that entry's
     * name. All menu fragments share the name "ignore", so the lookup goes by tag, not by entry.
     * It returns null on an empty stack, when no fragment has the tag, or when any exception, such
     * as a failed cast, is swallowed.
     */
    public BaseFragment getActiveFragment() {
        BaseFragment activeFragment = null;
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                activeFragment = null;
            } else {
                String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                activeFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
            }
        } catch (Exception e) {
        }
        return activeFragment;
    }

    /**
     * Redraws the drawer header for the logged-in or logged-out state. It is called from onResume
     * and after logout. It also creates imageLoader, which resetPlayer, onSoundPreparing and the
     * favorite button use without creating it themselves.
     */
    private void showUserProfile() {
        if (imageLoader == null) {
            imageLoader = AppImageLoaderUniversal.getInstance(getApplicationContext());
        }

        //#region Sets User Profile Picture if User is Login
        User user = AppUser.getCurrentUser();
        if (user != null) {
            //#region LogedIn
            userPhotoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            userPhotoImageView.setBorderAlpha(1.0f);
            imageLoader.DisplayImage(user.getProfilePictureUrl(), userPhotoImageView, R.drawable.profile_empty);
            registerTextView.setVisibility(View.GONE);
            slashTextView.setVisibility(View.GONE);

            String welcomeText = getString(R.string.welcome_small) + " " + user.getUsername();
            loginTextView.setText(welcomeText);
            // Logged in, the login label turns into a welcome text and stops responding to taps.
            // It becomes clickable again in the logged-out branch.
            loginTextView.setClickable(false);
            if (logoutButton != null) {
                logoutButton.setVisibility(View.VISIBLE);
            }
            //#endregion
        } else {
            //#region Logedout
            userPhotoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            userPhotoImageView.setBorderAlpha(0.0f);
            // The logged-out state shows the placeholder picture with no border and no crop, and
            // restores the register and slash labels that the logged-in branch hid.
            imageLoader.DisplayImage(R.drawable.profile_empty, userPhotoImageView,
                    R.drawable.profile_empty, null);
            registerTextView.setText(R.string.register);
            registerTextView.setVisibility(View.VISIBLE);
            slashTextView.setVisibility(View.VISIBLE);

            loginTextView.setText(R.string.login);
            loginTextView.setClickable(true);
            if (logoutButton != null) {
                logoutButton.setVisibility(View.GONE);
            }
            //#endregion
        }
        //#endregion
    }

    /**
     * Toggles the start drawer. The typeface is reapplied each time it opens. If the drawer is
     * already closed, a caller meaning to close it will open it instead.
     */
    private void openOrCloseMenu() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
                if (navigationView != null) {
                    Utils.changeTextTypeFace(navigationView);
                }
            }
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    /**
     * Clears the panel for a new episode: the download icon and ring, the artwork and both titles.
     * Then it redraws time from the saved "current" position. A non-zero value, for example 30000
     * against a duration of 120000, puts the bar at 25. A zero value zeroes the bar, the buffered
     * progress and all three labels.
     */
    private void resetPlayer(Episode episode) {
        downloadImageButton.setImageResource(R.drawable.ic_menu_my_downloads);
        downloadProgressBar.animate().alpha(0.0f).setDuration(300);
        downloadProgressBar.setProgress(0.0f);
        imageLoader.DisplayImage(R.drawable.empty_image, episodeImageView, R.drawable.empty_image, null);
        episodeTitleTextView.setText("");
        topEpisodeTitleTextView.setText("");
        int current = AppPreferences.getInt(MainActivity.this, "current");
        if (current != 0) {
            float currentTime = (((float) current / (float) (episode.getDuration())) * 100f);
            currentTimeSeekBar.setProgress((int) currentTime);
            totalTimeTextView.setText(Utils.getTime(episode.getDuration()));
            currentTimeTextView.setText(Utils.getTime(current));
            currentTimeText.setText(Utils.getTime(current));
        } else {
            currentTimeSeekBar.setProgress(0);
            currentTimeSeekBar.setSecondaryProgress(0);
            totalTimeTextView.setText(Utils.getTime(0L));
            currentTimeTextView.setText(Utils.getTime(0L));
            currentTimeText.setText(Utils.getTime(0L));
        }
    }

    /**
     * Called when a new episode starts preparing. Unless initPlayerPanel gets a null episode, it
     * registers for download progress on the episode URL and makes it current. It then resets the
     * panel, shows the spinner and fills download, favorite, artwork and title state. The order
     * matters: resetPlayer sets the default download icon, which the isDownloaded check below may
     * then replace.
     */
    @Override
    public void onSoundPreparing(final Episode episode) {
        if (initPlayerPanel(episode)) {
            if (currentEpisode != null) {
                downloadManager.removeDownloadProgressCallback(currentEpisode.getUrl(), this);
            }
            downloadManager.addDownloadProgressCallback(episode.getUrl(), this);
            currentEpisode = episode;
            resetPlayer(episode);
            showPreparing();
            // The downloadable check is asynchronous, and its callback is not assumed to run on
            // the main thread, so visibility changes are posted with runOnUiThread.
            connectionManager.checkEpisodeDownloadable(episode.getEpisodeId(), new CheckEpisodeDownloadableCallback() {
                @Override
                public void onCheckEpisodeDownloadableDone(boolean isDownloadable) {
                    if (isDownloadable) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadImageButton.setVisibility(View.VISIBLE);
                            }
                        });

                    } else {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadImageButton.setVisibility(View.INVISIBLE);
                            }
                        });

                    }
                }
            });
            if (DownloadsUtils.isDownloaded(episode.getUrl(), downloadManager.getDownloadManager())) {
                downloadImageButton.setImageResource(R.drawable.ic_download_full);
            }
            // The episode is read again from the local database, so the heart reflects the last
            // saved favorite state rather than the object passed in. The value 1 in isInFavorite
            // means favorite.
            Episode updatedEpisode = Episode.findById(Episode.class, episode.getId());
            if (updatedEpisode != null && updatedEpisode.isInFavorite() == 1) {
                imageLoader.DisplayImage(R.drawable.ic_favorite_fill, favoriteImageButton, R.drawable.ic_favorite_empty, null);
            } else {
                imageLoader.DisplayImage(R.drawable.ic_favorite_empty, favoriteImageButton, R.drawable.ic_favorite_empty, null);
            }
            imageLoader.DisplayImage(episode.getPodcastImageUrl(), episodeImageView, R.drawable.empty_image);
            episodeTitleTextView.setText(episode.getTitle());
            episodeTitleTextView.setSelected(true);
            topEpisodeTitleTextView.setText(episode.getPodcastName());
        }
    }

    /**
     * The pause icon is set even for a null episode. Title updates and removing the spinner happen
     * only when the panel can be shown.
     */
    @Override
    public void onSoundStarted(Episode episode) {
        playImageButton.setImageResource(R.drawable.pause);
        if (initPlayerPanel(episode)) {
            episodeTitleTextView.setText(episode.getTitle());
            episodeTitleTextView.setSelected(true);
            topEpisodeTitleTextView.setText(episode.getPodcastName());
            hidePreparing();
        }
    }

    /**
     * Stores the position cached by the last time update, so that reopening the panel or pressing
     * play again starts from where playback paused.
     */
    @Override
    public void onSoundPaused(Episode episode) {
        if (initPlayerPanel(episode)) {
            episodeTitleTextView.setText(episode.getTitle());
            episodeTitleTextView.setSelected(true);
            topEpisodeTitleTextView.setText(episode.getPodcastName());
            hidePreparing();
            AppPreferences.saveInt(MainActivity.this, "current", episodeCurrentPosition);
            playImageButton.setImageResource(R.drawable.play);
        }
    }

    /**
     * Hides the whole panel. The saved "current" position is only read and logged here, so the
     * next redraw still uses it.
     */
    @Override
    public void onSoundStopped(Episode episode) {
        Log.d("onSoundStopped", "yesk");

        int current = AppPreferences.getInt(MainActivity.this, "current");
        Log.e("current", current + "");

        hidePlayer();
        playImageButton.setImageResource(R.drawable.play);
    }

    /**
     * Caches the duration and position, then draws the reported position and saves it: with
     * 30000 saved and 31000 reported, 31000 is shown and stored.
     */
    @Override
    public void onSoundTimeUpdated(int duration, int currentPosition) {
        episodeDuration = duration;
        episodeCurrentPosition = currentPosition;
        int current = AppPreferences.getInt(MainActivity.this, "current");
        if (current != 0) {
            float currentTime = (((float) episodeCurrentPosition / (float) (episodeDuration)) * 100f);
            currentTimeSeekBar.setProgress((int) currentTime);
            totalTimeTextView.setText(Utils.getTime(episodeDuration));
            currentTimeTextView.setText(Utils.getTime(episodeCurrentPosition));
            currentTimeText.setText(Utils.getTime(episodeCurrentPosition));
        } else {
            float currentTime = (((float) episodeCurrentPosition / (float) (duration)) * 100f);
            currentTimeSeekBar.setProgress((int) currentTime);
            totalTimeTextView.setText(Utils.getTime(episodeDuration));
            currentTimeTextView.setText(Utils.getTime(episodeCurrentPosition));
            currentTimeText.setText(Utils.getTime(episodeCurrentPosition));
        }
        AppPreferences.saveInt(MainActivity.this, "current", episodeCurrentPosition);
        // Any time update means playback is running, so this is also where the spinner shown by
        // seeks and by preparing disappears.
        hidePreparing();
    }

    @Override
    public void onBuffering(Episode episode, int percent) {
        if (initPlayerPanel(episode)) {
            // The buffered percent goes into the secondary progress on the same 0 to 100 scale as
            // the playing position.
            currentTimeSeekBar.setSecondaryProgress(percent);
        }
    }

    @Override
    public void onSoundError(Episode episode) {
        AppErrorsManager.showErrorDialog(this, getString(R.string.server_error_cant_play_this_episode));
    }

    @Override
    public void onSoundStoppedLastEpisodeForPanel(final Episode episode) {
        // Shows the finished episode in the collapsed panel after a short delay
        Log.d("StoppedLastEpisode", "onSoundStoppedLastEpisodeForPanel");
        // The 800 ms delay gives the stop handling time to finish before the panel shows the
        // finished episode collapsed. The panel is moved to COLLAPSED even if it was hidden.
        slidingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("episodetitle", episode.getTitle() + "k");
                episodeTitleTextView.setText(episode.getTitle());
                episodeTitleTextView.setSelected(true);
                topEpisodeTitleTextView.setText(episode.getPodcastName());
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }, 800);
    }

    /**
     * Returns whether a sound exists, hiding the panel when it does not. showPlayer only changes a
     * hidden panel, so a collapsed or expanded panel keeps its state.
     */
    private boolean initPlayerPanel(Sound sound) {
        boolean isShown;
        if (sound == null) {
            hidePlayer();
            isShown = false;
        } else {
            showPlayer();
            isShown = true;
        }
        return isShown;
    }

    private void collapsePlayer() {
        // Panel states are compared by enum name. Only EXPANDED moves to COLLAPSED; hidden and
        // anchored panels stay as they are.
        if (slidingLayout != null && SlidingUpPanelLayout.PanelState.EXPANDED.name().equals(slidingLayout.getPanelState().name())) {
            Log.d("collapsePlayer", "yesk");
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    private void expandPlayer() {
        // Expands from HIDDEN or COLLAPSED. An anchored or already expanded panel is left as it
        // is.
        if (slidingLayout != null && (SlidingUpPanelLayout.PanelState.HIDDEN.name().equals(slidingLayout.getPanelState().name())
                || SlidingUpPanelLayout.PanelState.COLLAPSED.name().equals(slidingLayout.getPanelState().name()))) {

            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    private void showPlayer() {
        // A hidden panel jumps straight to EXPANDED when a sound appears. This is how a first
        // preparing or playing episode opens the full player.
        if (slidingLayout != null && SlidingUpPanelLayout.PanelState.HIDDEN.name().equals(slidingLayout.getPanelState().name())) {

            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    private void hidePlayer() {
        if (slidingLayout != null) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    /**
     * The spinner takes the play button's place. It stays until hidePreparing runs from a time
     * update, start, pause or prepared callback. Seeks call this so the user sees the wait.
     */
    private void showPreparing() {
        preparingProgressBar.setVisibility(View.VISIBLE);
        playImageButton.setVisibility(View.GONE);
    }

    private void hidePreparing() {
        preparingProgressBar.setVisibility(View.GONE);
        playImageButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBoundService(PlayService service) {

    }

    /**
     * Handles drawer selections. "Now playing" expands the panel if a last podcast id or a last
     * episode id is stored, and otherwise shows an error. The other items push a cached top-level
     * fragment. Returning false tells NavigationView not to mark the item itself, which is why
     * items are checked by hand above.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Every item except "now playing" becomes the checked one
        if (id != R.id.menu_now_playing) {
            item.setChecked(true);
        }

        if (id == R.id.menu_now_playing) {
            // Either stored id counts as a track, with "0" standing for none. The podcast id is
            // checked first, matching the order getLastEpisodeOpen uses to restore the panel.
            String lastPlayedPodcastId = AppPreferences.getString(getApplicationContext(), "lastPlayedPodcastId");
            if (lastPlayedPodcastId != null && !lastPlayedPodcastId.equals("0")) {
                expandPlayer();
            } else {
                String lastPlayedEpisodeId = AppPreferences.getString(getApplicationContext(), "lastPlayedEpisodeId");
                if (lastPlayedEpisodeId != null && !lastPlayedEpisodeId.equals("0")) {
                    expandPlayer();
                } else {
                    AppErrorsManager.showErrorDialog(this, getString(R.string.no_tracks_found_in_now_playing_list));
                }
            }
        } else if (id == R.id.menu_em3ly_news) {
            if (newsFragment == null) {
                newsFragment = new NewsFragment();
                newsFragment.setTitle(getString(R.string.esm3ly_news));
            }
            showMenuFragment(newsFragment);
        } else if (id == R.id.menu_categories) {
            if (categoriesFragment == null) {
                categoriesFragment = new CategoriesFragment();
                categoriesFragment.setTitle(getString(R.string.categories));
            }
            showMenuFragment(categoriesFragment);
        } else if (id == R.id.menu_my_podcasts) {
            // "My podcasts" and "favorites" need the "IsLoginUser" flag. Without it the user goes
            // to login, and onActivityResult then reloads news rather than opening the requested
            // screen.
            if (!AppPreferences.getBoolean(getApplicationContext(), "IsLoginUser")) {
                startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), LOGIN_REQUEST);
            } else {
                if (myPodcastsFragment == null) {
                    myPodcastsFragment = new PodcastsFragment();
                    myPodcastsFragment.setTitle(getString(R.string.my_podcasts));
                    Bundle bundle = new Bundle();
                    // The same fragment class serves the general and personal lists, told apart by
                    // the boolean argument. It is built once and reused.
                    bundle.putBoolean("isMyPodcasts", true);
                    myPodcastsFragment.setArguments(bundle);
                }
                showMenuFragment(myPodcastsFragment);
            }
        } else if (id == R.id.menu_my_downloads) {
            if (myDownloadsFragment == null) {
                myDownloadsFragment = new EpisodesFragment();
                myDownloadsFragment.setTitle(getString(R.string.my_downloads));
                Bundle bundle = new Bundle();
                bundle.putBoolean("isMyDownloads", true);
                myDownloadsFragment.setArguments(bundle);
            }
            showMenuFragment(myDownloadsFragment);
        } else if (id == R.id.menu_my_favorites) {
            if (!AppPreferences.getBoolean(getApplicationContext(), "IsLoginUser")) {
                startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), LOGIN_REQUEST);
            } else {
                if (myFavoritesFragment == null) {
                    myFavoritesFragment = new EpisodesFragment();
                    myFavoritesFragment.setTitle(getString(R.string.my_favorites));
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isMyFavorites", true);
                    myFavoritesFragment.setArguments(bundle);
                }
                showMenuFragment(myFavoritesFragment);
            }
        } else if (id == R.id.menu_about) {
            if (mAboutFragment == null) {
                mAboutFragment = new AboutFragment();
                mAboutFragment.setTitle(getString(R.string.about));
            }
            showMenuFragment(mAboutFragment);
        }

        // Toggles the drawer after every selection. logout and onActivityResult also call this
        // method, when the drawer may be closed, and in that case this call opens it.
        openOrCloseMenu();
        return false;
    }

    /**
     * Routes every click in the header and player by view id. Playback commands go as intents to
     * PlayService. Screens inside the app are pushed with addFragment. Account and download
     * actions are first confirmed in dialogs.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.loginTextView) {
            startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), LOGIN_REQUEST);
        } else if (id == R.id.registerTextView) {
            if (AppUser.getCurrentUser() == null) {
                startActivityForResult(new Intent(getApplicationContext(), SignUpActivity.class), SIGN_UP_REQUEST);
            }
        } else if (id == R.id.openPlayerImageButton) {
            if (slidingLayout.getPanelState().name().equals(SlidingUpPanelLayout.PanelState.COLLAPSED.name())) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            } else
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (id == R.id.playImageButton) {
            Intent playSound = new Intent(getApplicationContext(), PlayService.class);
            // The cached position is stored before the service is asked to toggle playback, so a
            // resume starts from it.
            AppPreferences.saveInt(MainActivity.this, "current", episodeCurrentPosition);
            playSound.setAction("com.taltalin.esm3ly.ACTION_PLAY");
            startService(playSound);
        } else if (id == R.id.playNextImageButton) {
            Intent playNextSound = new Intent(getApplicationContext(), PlayService.class);
            playNextSound.setAction("com.taltalin.esm3ly.ACTION_NEXT");
            startService(playNextSound);
        } else if (id == R.id.playPreviousImageButton) {
            Intent playPreviousSound = new Intent(getApplicationContext(), PlayService.class);
            playPreviousSound.setAction("com.taltalin.esm3ly.ACTION_PREVIOUS");
            startService(playPreviousSound);
        } else if (id == R.id.downloadImageButton && currentEpisode != null) {
            // The episode is reloaded from the database for fresh download flags; one not stored
            // locally keeps the object the panel shows. Without a current episode the tap does
            // nothing. Neither downloaded nor downloading starts a download; either flag instead
            // offers cancellation.
            Episode storedEpisode = Episode.findById(Episode.class, currentEpisode.getId());
            if (storedEpisode != null) {
                currentEpisode = storedEpisode;
            }
            if (!currentEpisode.isDownloaded() && !currentEpisode.isDownloading()) {
                // On API 23 and above, without write permission, both storage permissions are
                // requested. onRequestPermissionsResult clicks this button again when they are
                // granted, so the download starts then.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Utils.checkPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String[] INITIAL_PERMS = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                    requestPermissions(INITIAL_PERMS, STORAGE_REQUEST);
                } else {
                    downloadManager.startDownload(currentEpisode, getString(R.string.downloading));
                }
            } else {
                AppErrorsManager.showSuccessDialog(MainActivity.this,
                        getString(R.string.are_you_sure_to_cancel_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel Download
                                downloadManager.cancelDownload(currentEpisode.getUrl());
                                downloadImageButton.setImageResource(R.drawable.ic_menu_my_downloads);

                                if (downloadProgressBar != null) {
                                    downloadProgressBar.animate().alpha(0.0f).setDuration(300);
                                }
                                BaseFragment activeFragment = MainActivity.this.getActiveFragment();
                                if (activeFragment != null) {
                                    activeFragment.updateList();
                                }
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );
            }
        } else if (id == R.id.shareImageButton) {
            if (currentEpisode != null) {
                // The share link is fetched asynchronously, and the title and link are sent as
                // plain text to any app that accepts ACTION_SEND. Errors are ignored, so a failed
                // fetch shows nothing.
                connectionManager.getEpisodeShareUrl(currentEpisode, new GetShareUrlCallback() {
                    @Override
                    public void onGetShareUrlDone(String url) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, currentEpisode.getTitle()
                                + "\n\r" + url);
                        sendIntent.setType("text/plain");
                        MainActivity.this.startActivity(sendIntent);
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }
        } else if (id == R.id.episodeImageView) {
            if (currentEpisode != null) {
                // Collapses the player and opens the current episode's podcast as a pushed,
                // non-top-level screen, with a Podcast object built from the episode's podcast id
                // and name.
                collapsePlayer();
                EpisodesFragment episodesFragment = new EpisodesFragment();
                episodesFragment.setTitle(currentEpisode.getPodcastName());
                Bundle bundle = new Bundle();
                Podcast p = new Podcast();
                p.setPodcastId(currentEpisode.getPodcastId());
                p.setPodcastName(currentEpisode.getPodcastName());
                bundle.putParcelable("podcast", p);
                episodesFragment.setArguments(bundle);
                addFragment(episodesFragment);
            }
        } else if (id == R.id.topEpisodeTitleTextView) {
            // With the panel expanded, the top line shows the podcast name, and tapping it opens
            // that podcast. When collapsed, a tap expands the panel instead. Without a current
            // episode there is no podcast to open.
            if (isPlayerOpened && currentEpisode != null) {
                collapsePlayer();
                EpisodesFragment episodesFragment = new EpisodesFragment();
                episodesFragment.setTitle(currentEpisode.getPodcastName());
                Bundle bundle = new Bundle();
                Podcast p = new Podcast();
                p.setPodcastId(currentEpisode.getPodcastId());
                p.setPodcastName(currentEpisode.getPodcastName());
                bundle.putParcelable("podcast", p);
                episodesFragment.setArguments(bundle);
                addFragment(episodesFragment);
            } else {
                expandPlayer();
            }
        } else if (id == R.id.favoriteImageButton) {
            // Favorites need a logged-in user. The episode is read again from the database, as
            // the heart is, so a change made in a list is toggled and its other fields are kept.
            // The heart icon changes before the server call, which has no callback. The new flag
            // is then saved locally and the visible list refreshed, so a failed server call is not
            // reflected on screen.
            if (AppUser.getCurrentUser() != null) {
                if (currentEpisode != null) {
                    Episode storedEpisode = Episode.findById(Episode.class, currentEpisode.getId());
                    if (storedEpisode != null) {
                        currentEpisode = storedEpisode;
                    }
                    if (currentEpisode.isInFavorite() == 1) {
                        imageLoader.DisplayImage(R.drawable.ic_favorite_empty, favoriteImageButton,
                                R.drawable.ic_favorite_empty, null);
                        connectionManager.removeFromFavorite(currentEpisode.getEpisodeId(), null);
                        currentEpisode.setInFavorite(0);
                        currentEpisode.save();
                        //#:Update active fragment list
                        BaseFragment activeFragment = getActiveFragment();
                        if (activeFragment != null) {
                            activeFragment.updateList();
                        }
                    } else {
                        imageLoader.DisplayImage(R.drawable.ic_favorite_fill, favoriteImageButton,
                                R.drawable.ic_favorite_empty, null);
                        connectionManager.addToFavorite(currentEpisode.getEpisodeId(), null);
                        currentEpisode.setInFavorite(1);
                        currentEpisode.save();
                        //#:Update active fragment list
                        BaseFragment activeFragment = getActiveFragment();
                        if (activeFragment != null) {
                            activeFragment.updateList();
                        }
                    }
                }
            } else {
                startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), LOGIN_REQUEST);
            }
        } else if (id == R.id.closeImageButton) {
            // Asks the service to stop and exit. The panel then hides through onSoundStopped.
            Intent exitAction = new Intent(getApplicationContext(), PlayService.class);
            exitAction.setAction("com.taltalin.esm3ly.ACTION_EXIT");
            startService(exitAction);
        } else if (id == R.id.settingsButton) {
            // Settings replaces the frame without a back-stack entry. Back therefore acts on the
            // entry below it, and finishes the activity when that entry is a top-level "ignore"
            // one.
            SettingsFragment settingsFragment = new SettingsFragment();
            String tag = "settings";
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainFrame, settingsFragment, tag);
            fragmentTransaction.commit();
            if (mCenteredTitleTextView != null) {
                mCenteredTitleTextView.setText(R.string.settings);
            }
            openOrCloseMenu();
        } else if (id == R.id.notificationButton) {
            if (notificationBadge != null) {
                notificationBadge.setVisibility(View.INVISIBLE);
            }
            // Notifications are pushed with their own tag, so updateBackIcon shows the back arrow
            // and Back pops to the previous screen.
            NotificationsFragment notificationsFragment = new NotificationsFragment();
            String tag = "notifications";
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainFrame, notificationsFragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
            if (mCenteredTitleTextView != null) {
                mCenteredTitleTextView.setText(R.string.notifications);
            }
            openOrCloseMenu();
        } else if (id == R.id.carModeButton) {
            Intent openCarMode = new Intent(this, CarModeActivity.class);
            startActivity(openCarMode);
        } else if (id == R.id.nightmode_imageview) {

            // Switches the default night mode, stores the flag and the cached position, and
            // restarts this activity so the new theme is applied. The stored position lets the
            // restarted panel show the same time.
            Intent intent = new Intent(this, MainActivity.class);
            if (!AppPreferences.getBoolean(getApplicationContext(), "isNightMode", false)) {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
                Log.e("current", episodeCurrentPosition + "");
                AppPreferences.saveInt(MainActivity.this, "current", episodeCurrentPosition);

                AppPreferences.saveOrEditBoolean(getApplicationContext(), "isNightMode", true);
                Log.d("night", AppPreferences.getBoolean(getApplicationContext(), "isNightMode", false) + "");
                startActivity(intent);
                finish();
            } else {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO);
                AppPreferences.saveInt(MainActivity.this, "current", episodeCurrentPosition);
                Log.e("currentLight", episodeCurrentPosition + "");
                AppPreferences.saveOrEditBoolean(getApplicationContext(), "isNightMode", false);
                startActivity(intent);
                finish();
                Log.d("night", AppPreferences.getBoolean(getApplicationContext(), "isNightMode", false) + "");
            }
        } else if (id == R.id.carModeImageButton) {
            collapsePlayer();
            Intent openCarMode = new Intent(this, CarModeActivity.class);
            startActivity(openCarMode);
        } else if (id == R.id.userPhotoImageView) {
            // The profile picture opens the sign-up screen in edit mode only for a logged-in user;
            // logged-out taps do nothing.
            if (AppUser.getCurrentUser() != null) {
                Intent editProfile = new Intent(MainActivity.this, SignUpActivity.class);
                editProfile.putExtra("editMode", true);
                MainActivity.this.startActivity(editProfile);
            }
        } else if (id == R.id.logoutButton) {
            AppErrorsManager.showSuccessDialog(MainActivity.this, getString(R.string.are_you_want_to_logout),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The user id is read before AppUser.logOut so it can still be sent
                            // with the logout flag afterwards.
                            String userId = AppUser.getCurrentUser().getUserId();
                            AppUser.logOut();
                            FacebookManager.getInstance(MainActivity.this).logout();

                            //#:Clear session cookies and logout from twitter
                            CookieSyncManager.createInstance(getApplicationContext());
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeSessionCookie();
                            Twitter.getSessionManager().clearActiveSession();
                            Twitter.logOut();

                            MainActivity.this.showUserProfile();
                            if (connectionManager != null) {
                                connectionManager.clearData();
                                connectionManager.sendLogoutFlag(userId);
                            }

                            if (logoutButton != null) {
                                logoutButton.setVisibility(View.GONE);
                            }

                            // Nulling the cached news fragment makes the selection below build a
                            // fresh one for the logged-out user.
                            newsFragment=null;
                            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.menu_em3ly_news));
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            );

        } else if (id == R.id.episodeInfoImageButton) {
            if (currentEpisode != null) {
                collapsePlayer();
                EpisodeInfoFragment episodeInfoFragment = new EpisodeInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("episode", currentEpisode);
                episodeInfoFragment.setArguments(bundle);
                addFragment(episodeInfoFragment);
            }
        } else if (id == R.id.backwardSecondsImageButton) {
            // Skips back ten seconds only when at least 10000 ms have played; otherwise the tap
            // does nothing. For example, 25000 of 60000 moves to 15000, drawn as 25 percent. The
            // service gets the percent as a float "progress" extra and the exact position as
            // "progressInMillis".
            int finalEpisodeDuration = episodeDuration;
            int finalEpisodeCurrentPosition = episodeCurrentPosition;
            //#:Checks if Must Backward
            if (finalEpisodeCurrentPosition >= 10 * 1000) {
                //#:Backward Episode 10s
                finalEpisodeCurrentPosition -= 10 * 1000;
                showPreparing();
                float currentTime = (((float) finalEpisodeCurrentPosition / (float) (finalEpisodeDuration)) * 100f);
                currentTimeSeekBar.setProgress((int) currentTime);
                totalTimeTextView.setText(Utils.getTime(finalEpisodeDuration));
                currentTimeTextView.setText(Utils.getTime(finalEpisodeCurrentPosition));
                currentTimeText.setText(Utils.getTime(finalEpisodeCurrentPosition));

                //#:Send Progress
                Intent seekToAction = new Intent(getApplicationContext(),
                        PlayService.class);
                seekToAction.setAction("com.taltalin.esm3ly.ACTION_SEEK_TO");
                seekToAction.putExtra("progress", currentTime);
                seekToAction.putExtra("progressInMillis", finalEpisodeCurrentPosition);
                startService(seekToAction);
            }
        } else if (id == R.id.forwardSecondsImageButton) {
            // Skips forward by ten seconds, clamped to the end. With duration 60000 and position
            // 55000 the difference is 5000, so the position becomes 60000, or 100 percent. When
            // the position has already reached the duration, nothing is sent.
            int finalEpisodeDuration = episodeDuration;
            int finalEpisodeCurrentPosition = episodeCurrentPosition;
            //#:Checks if Must forward
            if (finalEpisodeCurrentPosition < finalEpisodeDuration) {
                int different = finalEpisodeDuration - finalEpisodeCurrentPosition;
                if (different >= 10 * 1000) {
                    finalEpisodeCurrentPosition += 10 * 1000;
                } else {
                    finalEpisodeCurrentPosition += different;
                }
                showPreparing();
                float currentTime = (((float) finalEpisodeCurrentPosition / (float) (finalEpisodeDuration)) * 100f);
                currentTimeSeekBar.setProgress((int) currentTime);
                totalTimeTextView.setText(Utils.getTime(finalEpisodeDuration));
                currentTimeTextView.setText(Utils.getTime(finalEpisodeCurrentPosition));
                currentTimeText.setText(Utils.getTime(finalEpisodeCurrentPosition));

                //#:Send Progress
                Intent seekToAction = new Intent(getApplicationContext(),
                        PlayService.class);
                seekToAction.setAction("com.taltalin.esm3ly.ACTION_SEEK_TO");
                seekToAction.putExtra("progress", currentTime);
                seekToAction.putExtra("progressInMillis", finalEpisodeCurrentPosition);
                startService(seekToAction);
            }

        }
    }

    /**
     * After a successful login or sign-up, news is reloaded for the new user. Any subscriptions or
     * favorites left in the old local database are then offered for upload. Cancelled results and
     * other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            if (requestCode == LOGIN_REQUEST || requestCode == SIGN_UP_REQUEST) {
                //#:Reload News Fragment for the logged in user
                User user = AppUser.getCurrentUser();
                if (user != null) {
                    newsFragment = null;
                    onNavigationItemSelected(navigationView.getMenu().findItem(R.id.menu_em3ly_news));
                }

                //#:Check if there any old data to migrate
                final OldDatabase oldDatabase = OldDatabase.getInstance(getApplicationContext());
                final List<String> subscriptions = oldDatabase.readSubscriptions();
                final List<String> favorites = oldDatabase.readFavorites();
                if (subscriptions.size() > 0 || favorites.size() > 0) {
                    OptionsDialog optionsDialog = new OptionsDialog(this, getString(R.string.found_old_data_title));
                    optionsDialog.addButton(getString(R.string.yes_add_them), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each item is sent without a callback, and the old database is
                            // deleted right after the loop, without waiting for any of the calls
                            // to finish.
                            for (String subscription : subscriptions) {
                                connectionManager.subscribe(subscription, null);
                            }
                            for (String favorite : favorites) {
                                connectionManager.addToFavorite(favorite, null);
                            }

                            oldDatabase.deleteDatabase();
                        }
                    });
                    // "Later" keeps the old database, so the same offer appears after the next
                    // successful login or sign-up.
                    optionsDialog.addButton(getString(R.string.later), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //#:Do Nothing
                        }
                    });
                    optionsDialog.addButtonRed(getString(R.string.no_delete_old_data), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            oldDatabase.deleteDatabase();
                        }
                    });
                    optionsDialog.show();
                }
            }
        }
    }

    /**
     * The toolbar home button opens or closes the drawer while the drawer icon is enabled, and
     * acts as Back while updateBackIcon shows the arrow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (actionBarDrawerToggle.isDrawerIndicatorEnabled()) {
                openOrCloseMenu();
            } else {
                onBackPressed();
            }
            return true;
        }
        return false;
    }


    /**
     * Redraws the header on every resume, so a login or logout done in another activity is shown
     * when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showUserProfile();
    }

    /**
     * Add or Remove ToolBar Back Icon if Back Stack size > 1
     * If current active fragment tag isn't equals main tag
     */
    private void updateBackIcon() {
        // For example, a stack of two entries with "ignore" on top keeps the drawer icon, while a
        // pushed screen tagged with its own getOwnTag switches to the back arrow. A single entry
        // always gets the drawer icon.
        int stackCount = fragmentManager.getBackStackEntryCount();
        if (stackCount > 1) {
            if (!fragmentManager.
                    getBackStackEntryAt(stackCount - 1).getName().equals("ignore")) {
                if (actionBarDrawerToggle != null && getSupportActionBar() != null) {
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
            } else {
                if (actionBarDrawerToggle != null) {
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
                }
            }
        } else {
            if (actionBarDrawerToggle != null) {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            }
        }
    }


    /**
     * Pushes a screen opened from inside another one, using the fragment's own tag as both the
     * fragment tag and the back-stack name. commit is asynchronous, so updateBackIcon may still
     * see the old count here; onBackStackChanged runs it again once the entry exists.
     */
    @Override
    public void addFragment(BaseFragment fragment) {
        if (fragment != null) {
            String tag = fragment.getOwnTag();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainFrame, fragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();

            updateBackIcon();
        }
    }


    /**
     * Pushes a drawer destination under the shared "ignore" tag. Each selection adds another
     * entry, but onBackPressed finishes the activity whenever the top entry is "ignore", so these
     * entries are never popped one by one. The title is set directly, not through
     * getActiveFragment.
     */
    private void showMenuFragment(BaseFragment fragment) {
        if (fragment != null) {
            Log.d("showMenuFragment","yes");
            String tag = "ignore";
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainFrame, fragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
            if (mCenteredTitleTextView != null) {
                mCenteredTitleTextView.setText(fragment.getTitle());
            }
        }
    }

    /**
     * Runs after every commit and pop. The title comes from the fragment found under the top
     * entry's name.
     */
    @Override
    public void onBackStackChanged() {
        //#:Update Icon
        updateBackIcon();

        //#:Update Title from fragment title
        if (mCenteredTitleTextView != null && getActiveFragment() != null) {
            mCenteredTitleTextView.setText(getActiveFragment().getTitle());
        }
    }

    @Override
    public void onBackPressed() {
        // Back collapses an expanded player first, then closes an open drawer. Only after that
        // does it act on the back stack: a top-level entry or a stack of one or fewer finishes the
        // activity, and any other entry is popped.
        if (slidingLayout.getPanelState().name().equals(SlidingUpPanelLayout.PanelState.EXPANDED.name())) {
            collapsePlayer();
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            int stackCount = fragmentManager.getBackStackEntryCount();
            Log.d("stackCount", stackCount + "k");
            if (stackCount > 1) {
                if (fragmentManager.getBackStackEntryAt(stackCount - 1).getName().equals("ignore")) {
                    finish();
                } else {
                    fragmentManager.popBackStack();
                }
            } else if(fragmentManager.getBackStackEntryCount() <= 1) {
                Log.d("callfinish","yes");
                finish();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are forwarded; programmatic setProgress calls from time updates also
        // fire this callback and must not cause a seek. The int percent is sent as "progress"
        // without a millisecond extra, and the spinner stays until the next time update.
        if (fromUser) {
            showPreparing();

            //#:Send Progress
            Intent seekToAction = new Intent(getApplicationContext(),
                    PlayService.class);
            seekToAction.setAction("com.taltalin.esm3ly.ACTION_SEEK_TO");
            seekToAction.putExtra("progress", progress);
            startService(seekToAction);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Each download callback refreshes the visible list for any URL, since lists show download
     * state. It changes the player ring only when the URL matches currentEpisode, which must be
     * set when these callbacks arrive. UI work is posted to the main thread because the callbacks
     * are not assumed to run on it.
     */
    @Override
    public void onDownloadStarted(final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment activeFragment = getActiveFragment();
                if (activeFragment != null) {
                    activeFragment.updateList();
                }
            }
        });

        if (url.equals(currentEpisode.getUrl())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadProgressBar.animate().alpha(1.0f).setDuration(300);
                }
            });
        }
    }

    @Override
    public void onDownloadProgressUpdate(final String url, int progress) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment activeFragment = getActiveFragment();
                if (activeFragment != null) {
                    activeFragment.updateList();
                }
            }
        });

        if (url.equals(currentEpisode.getUrl())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The ring is faded in only while fully transparent, so repeated progress
                    // updates do not restart the animation.
                    if (downloadProgressBar.getAlpha() == 0.0f) {
                        downloadProgressBar.animate().alpha(1.0f).setDuration(300);
                    }
                    downloadProgressBar.setProgress(progress);
                }
            });
        }
    }

    @Override
    public void onDownloadCompleted(final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment activeFragment = getActiveFragment();
                if (activeFragment != null) {
                    activeFragment.updateList();
                }
            }
        });

        if (url.equals(currentEpisode.getUrl())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadProgressBar.animate().alpha(0.0f).setDuration(300);
                    // Completion fades out the ring and shows the downloaded icon, the same icon
                    // onSoundPreparing sets for an episode that is already downloaded.
                    downloadImageButton.setImageResource(R.drawable.ic_download_full);
                }
            });
        }
    }

    @Override
    public void onDownloadError(final String url, String reason) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment activeFragment = getActiveFragment();
                if (activeFragment != null) {
                    activeFragment.updateList();
                }
            }
        });

        if (url.equals(currentEpisode.getUrl())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An error fades the ring out but leaves the button icon as it was.
                    downloadProgressBar.animate().alpha(0.0f).setDuration(300);
                }
            });
        }
    }

    /**
     * Repeats the download tap when no entry in grantResults is PERMISSION_DENIED, which restarts
     * the check in onClick. An empty result array also leaves granted true. Other request codes
     * are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_REQUEST: {
                boolean granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    downloadImageButton.performClick();
                }
            }
            break;
        }
    }

    /**
     * Restores the last played episode into the collapsed panel without playing it. A stored
     * podcast id takes priority: its local Podcast row is found and one page of its episodes is
     * fetched from the server. Otherwise a stored episode id is looked up in the local database.
     * In either case currentEpisode is set and showLastEpisodePanel runs.
     */
    private void getLastEpisodeOpen() {
        Log.d("currentEpisode","last");
        mEpisodes = new ArrayList<>();

        final String lastPlayedPodcastId = AppPreferences.getString(getApplicationContext(), "lastPlayedPodcastId");
        playingPosition = AppPreferences.getInt(getApplicationContext(), "playingPosition");

        if (lastPlayedPodcastId != null && !lastPlayedPodcastId.equals("0")) {
            Log.d("currentEpisode","last///");
            List<Podcast> podcasts = Podcast.find(Podcast.class, "podcast_id = ?", lastPlayedPodcastId);

            if (podcasts != null && podcasts.size() > 0) {
                // This broadcast is sent before the fetch starts and also when the fetch later
                // fails, since the error callback is empty.
                sendBroadcast(new Intent("com.taltalin.esm3ly.ACTION_PREPARING"));

                //#:Get Position (pages of 10 episodes)
                int page = 0;
                // Pages hold ten episodes. A saved position of 23 gives page 2 and index 3 inside
                // that page; positions under 10 stay on page 0.
                if (playingPosition >= 10) {
                    page = playingPosition / 10;
                    playingPosition -= page * 10;
                }

                //#:Get Episodes
                ConnectionManagerProvider.getNewConnectionManager(getApplicationContext()).getEpisodes(page, podcasts.get(0), null, new GetEpisodesCallback() {
                    @Override
                    public void onGetEpisodesDone(List<Episode> episodes) {
                        mEpisodes.addAll(episodes);
                        // A page shorter than the saved index, for example after the list
                        // changed, leaves the panel as it is.
                        if (playingPosition >= mEpisodes.size()) {
                            return;
                        }
                        currentEpisode = mEpisodes.get(playingPosition);
                        Log.d("currentEpisode",currentEpisode.getTitle()+"k");

                        //#:Show Last Episode
                        showLastEpisodePanel();
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
            }
        } else {
            // The single stored episode is always at index 0, so the saved position is discarded
            // on this path.
            playingPosition = 0;
            String lastPlayedEpisodeId = AppPreferences.getString(getApplicationContext(), "lastPlayedEpisodeId");
            if (lastPlayedEpisodeId != null && !lastPlayedEpisodeId.equals("0")) {
                List<Episode> storedEpisodes = Episode.find(Episode.class, "episode_id = ?", lastPlayedEpisodeId);
                if (storedEpisodes != null && storedEpisodes.size() > 0) {
                    mEpisodes.addAll(storedEpisodes);
                    currentEpisode = mEpisodes.get(playingPosition);
                    Log.d("currentEpisode",currentEpisode.getTitle());
                    //#:Show Last Episode
                    showLastEpisodePanel();
                }
            }
        }
    }

    private void showLastEpisodePanel() {
        // The 500 ms delay lets the panel finish laying out before it is collapsed. Unlike
        // onSoundPreparing, the top line here shows the episode title instead of the podcast name.
        slidingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                episodeTitleTextView.setText(currentEpisode.getTitle());
                episodeTitleTextView.setSelected(true);
                topEpisodeTitleTextView.setText(currentEpisode.getTitle());
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The download manager is a singleton: the registration made in onSoundPreparing is
        // released so it does not keep this activity.
        if (currentEpisode != null) {
            downloadManager.removeDownloadProgressCallback(currentEpisode.getUrl(), this);
        }
    }
}
