/*
 * Runs the app's main screen: a navigation drawer that swaps content fragments into one frame, and
 * a sliding-up player panel that mirrors what the play service reports. Playback callbacks fill
 * the panel and store the position under the "current" preference. The panel, the skip buttons and
 * the night-mode restart read that value back. Player buttons never play audio themselves; they
 * send action intents to PlayService and wait for the sound callbacks. Download progress for the
 * current episode's URL animates the panel's ring and refreshes the visible fragment's list.
 * Drawer screens go on the back stack tagged "ignore", which back handling treats as roots.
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
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
 * Handles five kinds of input: view clicks, drawer selections, back-stack changes, seek-bar drags
 * and download progress. setUpToolbar and setUpViews assign the view and manager fields, and most
 * handlers below use those fields without null checks, so those two methods must have run before
 * any input arrives.
 */
@SuppressLint("SetTextI18n")
public class MainActivity__ extends BasePlayActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener, MainActivityController,
        FragmentManager.OnBackStackChangedListener, SeekBar.OnSeekBarChangeListener,
        DownloadProgressCallback {
    /**
     * Request codes for startActivityForResult; onActivityResult runs the same refresh and
     * old-data check for LOGIN_REQUEST and SIGN_UP_REQUEST.
     */
    private static final int LOGIN_REQUEST = 4;
    private static final int SIGN_UP_REQUEST = 5;
    /**
     * Request code for the storage permission prompt started from the download button;
     * onRequestPermissionsResult matches it to retry the download.
     */
    private static final int STORAGE_REQUEST = 1338;

    static {
        // Lets AppCompat load vector drawables referenced from resources on older API levels; it
        // sits in a static block so it is set before any view of this class is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    }

    /**
     * Panel buttons whose images follow state: the favorite heart (filled or empty), download
     * (empty or full), open (up or down arrow) and play (play or pause).
     */
    private ImageButton favoriteImageButton, downloadImageButton, openPlayerImageButton,
            playImageButton;
    /**
     * Episodes loaded by getLastEpisodeOpen; currentEpisode is picked from this list by
     * playingPosition.
     */
    private List<Episode> mEpisodes;
    private DrawerLayout drawerLayout;
    private FragmentManager fragmentManager;
    private ConnectionManager connectionManager;
    /**
     * Drawer content fragments, created on first selection and reused after that. Login and logout
     * set newsFragment back to null so that a fresh one is built.
     */
    private BaseFragment newsFragment, categoriesFragment, myPodcastsFragment,
            myDownloadsFragment, myFavoritesFragment, mAboutFragment;
    private NavigationView navigationView;
    private SlidingUpPanelLayout slidingLayout;
    private TextView currentTimeTextView, currentTimeText, totalTimeTextView, registerTextView, slashTextView,
            loginTextView, topEpisodeTitleTextView, episodeTitleTextView, mCenteredTitleTextView;
    private View notificationBadge;
    private ImageView episodeImageView, logoutButton;
    private AppCompatSeekBar currentTimeSeekBar;
    /**
     * Episode shown in the player panel, set by onSoundPreparing or getLastEpisodeOpen; every
     * download callback compares its URL against this episode.
     */
    private Episode currentEpisode;
    /**
     * Starts fully transparent (alpha 0) and fades in only while the current episode downloads.
     */
    private CircularProgressBar downloadProgressBar;
    private AppImageLoader imageLoader;
    /**
     * Last duration and position in milliseconds from onSoundTimeUpdated. The skip buttons compute
     * their targets from these, and several handlers save the position as "current".
     */
    private int episodeDuration, episodeCurrentPosition;
    private AppDownloadManager downloadManager;
    private CircularImageView userPhotoImageView;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private ProgressWheel preparingProgressBar;
    /**
     * Set by the panel listener: true after the panel expands, false after it collapses. It
     * decides what a tap on the top title does.
     */
    private boolean isPlayerOpened;
    /**
     * Index of the last played episode: first the stored overall position, then reduced to an
     * index within one page of results.
     */
    private int playingPosition = 0;

    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {

    }

    @Override
    protected Store getActivityStore() {
        return null;
    }

    @Override
    protected ActionsCreator getActivityActionCreator() {
        return null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two routes open a podcast's episode list. One is a link URI carrying a "podcastid" query
        // parameter; the other is a launch intent with the "openPodcast" extra. In both, the
        // fragment receives a Podcast with only its ID filled in.
        Uri data = getIntent().getData();
        if (data != null) {
            String podcastId = data.getQueryParameter("podcastid");
            if (podcastId != null) {
                Podcast podcast = new Podcast();
                podcast.setPodcastId(podcastId);

                EpisodesFragment fragment = new EpisodesFragment();
                fragment.setTitle(getString(R.string.podcast_episodes));
                Bundle bundle = new Bundle();
                bundle.putParcelable("podcast", podcast);
                // Marks the fragment as opened from a web link; this is the only difference from
                // the notification route below.
                bundle.putBoolean("fromWeb", true);
                fragment.setArguments(bundle);
                // addFragment uses fragmentManager, which setUpViews assigns, so setUpViews must
                // already have run by this point.
                addFragment(fragment);
            }

        } else if (getIntent() != null) {
            // Opening a podcast from a notification counts as seeing the notifications. The stored
            // flag is cleared, and the drawer badge is hidden if the header view already exists.
            if (getIntent().getBooleanExtra("openPodcast", false)) {
                AppPreferences.saveOrEditBoolean(getApplicationContext(), "hasNotifications", false);
                if (notificationBadge != null) {
                    notificationBadge.setVisibility(View.INVISIBLE);
                }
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
    }

    @Override
    protected void setUpToolbar() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        if (toolbar != null) {
            mCenteredTitleTextView = (TextView) toolbar.findViewById(R.id.centeredTitleTextView);
            // The open and close overrides rebuild the options menu and resync the toggle, so the
            // drawer icon matches the drawer after each transition.
            actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_menu,
                    R.string.close_menu) {
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu();
                    syncState();
                }

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                    syncState();
                }
            };
            // The toggle receives drawer slide and state events only through this listener;
            // without them the icon would not track the drawer.
            drawerLayout.setDrawerListener(actionBarDrawerToggle);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                // The back arrow is installed as the up indicator here. updateBackIcon later
                // decides whether this arrow or the drawer icon shows by switching the drawer
                // indicator off or on.
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // The title is blanked because screen titles are written into
                // mCenteredTitleTextView instead.
                getSupportActionBar().setTitle("");
            }
            actionBarDrawerToggle.syncState();
        }
    }

    @Override
    protected void setUpViews() {
        // Crash reporting starts first, so it is already running for the rest of setup.
        Fabric.with(this, new Crashlytics());
        // While "isInstallationDone" is false, a connection manager is initialised, but only when
        // the stored "tokenid" is anything other than "0".
        if (!AppPreferences.getBoolean(getApplicationContext(), "isInstallationDone")) {
            if (!AppPreferences.getString(getApplicationContext(), "tokenid").equals("0")) {
                ConnectionManagerProvider.getNewConnectionManager(getApplicationContext()).init();
            }
        }
        if (AppUser.getCurrentUser() != null) {
        }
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
        // The ring is hidden by zero alpha rather than by visibility, so the alpha animations in
        // the download callbacks can fade it back in.
        if (downloadProgressBar != null) {
            downloadProgressBar.setAlpha(0);
        }
        // One connection manager and the shared download manager serve all clicks and callbacks in
        // this activity.
        connectionManager = ConnectionManagerProvider.getNewConnectionManager(getApplicationContext());

        downloadManager = AppDownloadManager.getInstance(getApplicationContext());

        // The seek bar works in percent, 0 to 100 of the duration. Positions are always converted
        // as position / duration * 100.
        currentTimeSeekBar.setMax(100);
        currentTimeSeekBar.setOnSeekBarChangeListener(this);
        openPlayerImageButton.setOnClickListener(this);
        playImageButton.setOnClickListener(this);
        // findViewById returns null when the inflated layout has no view with that ID, so these
        // optional buttons are wired only if present.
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
        // Keeps the panel's two layouts in step. Collapsed shows the episode title with a small
        // time label; expanded shows the podcast name, full time labels and the seek bar.
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelCollapsed(View panel) {
                isPlayerOpened = false;
                currentTimeText.setVisibility(View.VISIBLE);
                if (currentEpisode != null) {
                    Log.e("title",currentEpisode.getTitle());
                    Log.e("name",currentEpisode.getPodcastName());
                }
                openPlayerImageButton.setImageResource(R.drawable.arrow_up);
                if (topEpisodeTitleTextView != null && currentEpisode != null) {
                    topEpisodeTitleTextView.setText(currentEpisode.getTitle());
                    // The time comes from the "current" preference, which holds the position last
                    // saved by a playback callback or a button, not from the player itself.
                    currentTimeText.setText(Utils.getTime(AppPreferences.getInt(MainActivity__.this, "current")));
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
                isPlayerOpened = true;
                openPlayerImageButton.setImageResource(R.drawable.arrow_down);
                if (topEpisodeTitleTextView != null && currentEpisode != null) {
                    topEpisodeTitleTextView.setText(currentEpisode.getPodcastName());

                    int current = AppPreferences.getInt(MainActivity__.this, "current");
                    totalTimeTextView.setText(Utils.getTime(currentEpisode.getDuration()));
                    currentTimeTextView.setText(Utils.getTime(current));

                    // Example: 45000 ms saved of a 180000 ms episode gives 25 on the 0 to 100 seek
                    // bar.
                    float currentTime = ((float) current / (float) currentEpisode.getDuration()) * 100;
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
        navigationView = (NavigationView) findViewById(R.id.menuNavigation);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
        assert navigationView != null;
        // Applies the app font to every drawer item and to each item of its submenus.
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    Utils.applyFontToMenuItem(MainActivity__.this, subMenuItem);
                }
            }
            Utils.applyFontToMenuItem(MainActivity__.this, menuItem);
        }
        assert navigationView != null;
        // The drawer header holds the login and register links, the user photo, and the
        // notification, car mode, night mode, settings and logout buttons.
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
        // The badge reflects the stored "hasNotifications" flag, which is cleared again when
        // notifications are opened.
        if (AppPreferences.getBoolean(getApplicationContext(), "hasNotifications", false)) {
            if (notificationBadge != null) {
                notificationBadge.setVisibility(View.VISIBLE);
            }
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
        fragmentManager = getSupportFragmentManager();
        // This listener keeps the toolbar icon and the centered title matched to the top
        // back-stack entry.
        fragmentManager.addOnBackStackChangedListener(this);

        Log.d("VisitFirstTime", String.valueOf(AppPreferences.getBoolean(getApplicationContext(), "VisitFirstTime", false)));

        // When "VisitFirstTime" is set, categories are shown and the flag is cleared, so later
        // launches start on news. Only the news branch restores the last played episode into the
        // panel.
        if (AppPreferences.getBoolean(getApplicationContext(), "VisitFirstTime")) {
            navigationView.setCheckedItem(R.id.menu_categories);
            String ignoreTag;
            if (newsFragment == null) {
                categoriesFragment = new CategoriesFragment();
            }
            categoriesFragment.setTitle(getString(R.string.categories));
            ignoreTag = "ignore";
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Root screens are added under the tag "ignore". onBackPressed and updateBackIcon
            // treat that tag as a root, which finishes the activity on back instead of popping.
            ft.add(R.id.mainFrame, categoriesFragment, ignoreTag);
            ft.addToBackStack(ignoreTag);
            ft.commit();
            AppPreferences.saveOrEditBoolean(getApplicationContext(), "VisitFirstTime", false);

        } else {
            Log.d("callnewsFragment", "yes");
            navigationView.setCheckedItem(R.id.menu_em3ly_news);
            String ignoreTag;
            if (newsFragment == null) {
                newsFragment = new NewsFragment();
            }
            newsFragment.setTitle(getString(R.string.esm3ly_news));
            ignoreTag = "ignore";
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.mainFrame, newsFragment, ignoreTag);
            ft.addToBackStack(ignoreTag);
            ft.commit();
            getLastEpisodeOpen();
        }
    }

    /**
     * Looks up the fragment whose tag equals the name of the top back-stack entry. This works
     * because addFragment and showMenuFragment use the same string for both the tag and the entry
     * name. It returns null when the stack is empty, when no fragment has that tag, or when the
     * lookup throws, so every caller null-checks the result.
     */
    public BaseFragment getActiveFragment() {
        String tag;
        BaseFragment fragment = null;
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                return null;
            }

            tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        } catch (Exception e) {

        }
        return fragment;
    }

    /**
     * Switches the drawer header between two states. Signed in shows the photo, a welcome with the
     * username and the logout button; signed out shows a placeholder with login and register
     * links. This is the first place imageLoader is assigned, and the panel methods that use it
     * rely on onResume having called this.
     */
    private void showUserProfile() {
        if (imageLoader == null) {
            imageLoader = AppImageLoaderUniversal.getInstance(getApplicationContext());
        }
        User user = AppUser.getCurrentUser();
        if (user != null) {
            userPhotoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            userPhotoImageView.setBorderAlpha(1);
            imageLoader.DisplayImage(user.getProfilePictureUrl(), userPhotoImageView,
                    R.drawable.profile_empty);
            registerTextView.setVisibility(View.GONE);
            slashTextView.setVisibility(View.GONE);
            loginTextView.setText(getString(R.string.welcome_small) + " " + user.getUsername());
            // Once the user is signed in, the welcome text stops acting as a login link.
            loginTextView.setClickable(false);
            if (logoutButton != null) {
                logoutButton.setVisibility(View.VISIBLE);
            }
        } else {
            userPhotoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            userPhotoImageView.setBorderAlpha(0);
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
        }
    }

    /**
     * Toggles the start-side drawer. The navigation view's typeface is reapplied each time it
     * opens.
     */
    private void openOrCloseMenu() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);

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
     * Clears the panel for a new episode: download icon and ring, artwork and titles. If "current"
     * is non-zero, the seek bar and labels are restored from it against the new episode's
     * duration. Otherwise everything reads zero and the buffering bar is cleared too.
     */
    private void resetPlayer(Episode episode) {

        downloadImageButton.setImageResource(R.drawable.ic_menu_my_downloads);
        downloadProgressBar.animate().alpha(0f).setDuration(300);
        downloadProgressBar.setProgress(0);
        imageLoader.DisplayImage(R.drawable.empty_image, episodeImageView,
                R.drawable.empty_image, null);
        episodeTitleTextView.setText("");
        topEpisodeTitleTextView.setText("");
        int current = AppPreferences.getInt(MainActivity__.this, "current");
        if (current != 0) {
            float currentTime = ((float) current / (float) episode.getDuration()) * 100;
            currentTimeSeekBar.setProgress((int) currentTime);
            totalTimeTextView.setText(Utils.getTime(episode.getDuration()));
            currentTimeTextView.setText(Utils.getTime(current));
            currentTimeText.setText(Utils.getTime(current));
        } else {
            currentTimeSeekBar.setProgress(0);
            currentTimeSeekBar.setSecondaryProgress(0);
            totalTimeTextView.setText(Utils.getTime(0));
            currentTimeTextView.setText(Utils.getTime(0));
            currentTimeText.setText(Utils.getTime(0));
        }
    }

    /**
     * Runs when the service starts loading an episode; a null episode hides the panel and nothing
     * else happens. Otherwise the activity registers for the episode's download progress, makes it
     * currentEpisode, clears the panel and shows the spinner. It then asks the server whether
     * downloading is allowed and fills the download icon, favorite heart, artwork and titles.
     */
    @Override
    public void onSoundPreparing(final Episode episode) {
        if (initPlayerPanel(episode)) {
            if (currentEpisode != null) {
                downloadManager.removeDownloadProgressCallback(currentEpisode.getUrl(), this);
            }
            // Download callbacks are registered per URL. Each callback then compares its URL with
            // currentEpisode to decide whether the panel ring moves.
            downloadManager.addDownloadProgressCallback(episode.getUrl(), this);
            currentEpisode = episode;
            resetPlayer(episode);
            showPreparing();
            // Both outcomes post their visibility change to the UI thread, because views may only
            // be changed there. INVISIBLE keeps the button's space in the layout.
            connectionManager.checkEpisodeDownloadable(episode.getEpisodeId(),
                    new CheckEpisodeDownloadableCallback() {
                        @Override
                        public void onCheckEpisodeDownloadableDone(boolean isDownloadable) {
                            if (isDownloadable) {
                                MainActivity__.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadImageButton.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                MainActivity__.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadImageButton.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }
                    });
            // An already downloaded episode shows the full icon; otherwise the empty icon set by
            // resetPlayer stays.
            if (DownloadsUtils.isDownloaded(episode.getUrl(), downloadManager.getDownloadManager())) {
                downloadImageButton.setImageResource(R.drawable.ic_download_full);
            }
            // The favorite state is read from the stored row rather than from the passed episode,
            // so a change saved elsewhere is shown. A missing row counts as not favorite; the flag
            // is an int where 1 means favorite.
            Episode updatedEpisode = Episode.findById(Episode.class, episode.getId());
            if (updatedEpisode != null) {
                if (updatedEpisode.isInFavorite() == 1) {
                    imageLoader.DisplayImage(R.drawable.ic_favorite_fill, favoriteImageButton,
                            R.drawable.ic_favorite_empty, null);
                } else {
                    imageLoader.DisplayImage(R.drawable.ic_favorite_empty, favoriteImageButton,
                            R.drawable.ic_favorite_empty, null);
                }
            } else {
                imageLoader.DisplayImage(R.drawable.ic_favorite_empty, favoriteImageButton,
                        R.drawable.ic_favorite_empty, null);
            }
            imageLoader.DisplayImage(episode.getPodcastImageUrl(), episodeImageView,
                    R.drawable.empty_image);
            episodeTitleTextView.setText(episode.getTitle());
            episodeTitleTextView.setSelected(true);
            topEpisodeTitleTextView.setText(episode.getPodcastName());
        }
    }


    @Override
    public void onSoundStarted(Episode episode) {
        // The button turns to pause even for a null episode. Titles and the spinner are handled
        // only when initPlayerPanel accepts the episode, which also reopens a hidden panel.
        playImageButton.setImageResource(R.drawable.pause);
        if (initPlayerPanel(episode)) {
            episodeTitleTextView.setText(episode.getTitle());
            episodeTitleTextView.setSelected(true);
            topEpisodeTitleTextView.setText(episode.getPodcastName());
            hidePreparing();
        }
    }

    @Override
    public void onSoundPaused(Episode episode) {
        if (initPlayerPanel(episode)) {
            episodeTitleTextView.setText(episode.getTitle());
            episodeTitleTextView.setSelected(true);
            topEpisodeTitleTextView.setText(episode.getPodcastName());
            hidePreparing();
            // Saves the last position reported by onSoundTimeUpdated. The panel, a later restart
            // or a night-mode switch can then show where playback paused.
            AppPreferences.saveInt(MainActivity__.this, "current", episodeCurrentPosition);
            playImageButton.setImageResource(R.drawable.play);
        }
    }


    @Override
    public void onSoundStopped(Episode episode) {
        Log.d("onSoundStopped","yesk");
        int current = AppPreferences.getInt(MainActivity__.this, "current");
        Log.e("current",""+current);
        hidePlayer();
        playImageButton.setImageResource(R.drawable.play);
    }

    @Override
    public void onSoundTimeUpdated(int duration, int currentPosition) {
        episodeDuration = duration;
        episodeCurrentPosition = currentPosition;
        int current = AppPreferences.getInt(MainActivity__.this, "current");
        if (current != 0) {
            // Example: a reported 60000 ms against a 240000 ms duration sets progress to 25.
            float currentTime = ((float) currentPosition / (float) episodeDuration) * 100;
            currentTimeSeekBar.setProgress((int) currentTime);
            totalTimeTextView.setText(Utils.getTime(episodeDuration));
            currentTimeTextView.setText(Utils.getTime(currentPosition));
            currentTimeText.setText(Utils.getTime(currentPosition));
        } else {
            float currentTime = ((float) currentPosition / (float) episodeDuration) * 100;
            currentTimeSeekBar.setProgress((int) currentTime);
            totalTimeTextView.setText(Utils.getTime(episodeDuration));
            currentTimeTextView.setText(Utils.getTime(currentPosition));
            currentTimeText.setText(Utils.getTime(currentPosition));
        }
        AppPreferences.saveInt(MainActivity__.this, "current", episodeCurrentPosition);
        hidePreparing();
    }

    @Override
    public void onBuffering(Episode episode, int percent) {
        // The buffered percentage goes to the secondary progress, which shares the seek bar's 0 to
        // 100 scale.
        if (initPlayerPanel(episode)) {
            currentTimeSeekBar.setSecondaryProgress(percent);
        }
    }

    @Override
    public void onSoundError(Episode episode) {
        AppErrorsManager.showErrorDialog(this, getString(R.string.server_error_cant_play_this_episode));
    }

    @Override
    public void onSoundStoppedLastEpisodeForPanel(final Episode episode) {
        Log.d("StoppedLastEpisode", "onSoundStoppedLastEpisodeForPanel");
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
     * Gate for the playback callbacks. Null hides the panel and returns false, so the caller skips
     * its view updates. Any episode reopens a hidden panel fully expanded and returns true.
     */
    private boolean initPlayerPanel(Sound sound) {
        if (sound == null) {
            hidePlayer();
            return false;
        }
        showPlayer();
        return true;
    }

    /**
     * Collapses only from EXPANDED; panel states are compared by enum name.
     */
    private void collapsePlayer() {
        if (slidingLayout != null) {
            if (SlidingUpPanelLayout.PanelState.EXPANDED.name().equals(
                    slidingLayout.getPanelState().name())) {
                Log.d("collapsePlayer","yesk");
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    }

    /**
     * Expands from HIDDEN or COLLAPSED; an anchored or already expanded panel is left alone.
     */
    private void expandPlayer() {
        if (slidingLayout != null) {
            if (SlidingUpPanelLayout.PanelState.HIDDEN.name().equals(slidingLayout.getPanelState().
                    name()) || SlidingUpPanelLayout.PanelState.COLLAPSED.name().equals(slidingLayout.
                    getPanelState().name())) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }
    }

    /**
     * Only a hidden panel is opened, straight to EXPANDED; a collapsed panel stays collapsed.
     */
    private void showPlayer() {
        if (slidingLayout != null) {
            if (SlidingUpPanelLayout.PanelState.HIDDEN.name().equals(
                    slidingLayout.getPanelState().name())) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }
    }

    private void hidePlayer() {
        if (slidingLayout != null) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    /**
     * The spinner takes the play button's place, and hidePreparing swaps them back. Seeks call
     * showPreparing, and the next time update calls hidePreparing.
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
    public void onBoundService(PlayService playService) {
    }

    /**
     * Each drawer entry either expands the player, opens the login screen, or replaces the frame
     * with its cached menu fragment. The drawer is toggled afterwards in every case. The checked
     * state is set by hand for every entry except now playing, which is not a screen.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id != R.id.menu_now_playing) {
            menuItem.setChecked(true);
        }
        if (id == R.id.menu_now_playing) {
            // The player opens when either a last played podcast or a last played episode ID is
            // stored, "0" meaning none. With neither, an error dialog says there is nothing in the
            // now playing list.
            String lastPlayedPodcastId = AppPreferences.getString(getApplicationContext(), "lastPlayedPodcastId");

            if (lastPlayedPodcastId != null && !lastPlayedPodcastId.equals("0")) {
              expandPlayer();
            } else {
                String lastPlayedEpisodeId = AppPreferences.getString(getApplicationContext(), "lastPlayedEpisodeId");
                if (lastPlayedEpisodeId != null && !lastPlayedEpisodeId.equals("0")) {
                    expandPlayer();
                } else
                    AppErrorsManager.showErrorDialog(MainActivity__.this,
                            getString(R.string.no_tracks_found_in_now_playing_list));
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
            // My podcasts and my favorites need the "IsLoginUser" flag. Without it the login
            // screen opens with LOGIN_REQUEST, and after a successful login onActivityResult
            // selects news, not the entry chosen here.
            if (!AppPreferences.getBoolean(getApplicationContext(), "IsLoginUser")) {
                startActivityForResult(new Intent(getApplicationContext(),
                        LoginActivity.class), LOGIN_REQUEST);
            } else {
                if (myPodcastsFragment == null) {
                    myPodcastsFragment = new PodcastsFragment();
                    myPodcastsFragment.setTitle(getString(R.string.my_podcasts));
                    // The boolean argument set at creation picks which list the shared fragment
                    // class shows. It is not set again when the cached fragment is reused.
                    Bundle bundle = new Bundle();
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
                startActivityForResult(new Intent(getApplicationContext(),
                        LoginActivity.class), LOGIN_REQUEST);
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

        // This toggles rather than closes, so a call made while the drawer is closed opens it.
        openOrCloseMenu();
        return false;
    }

    /**
     * Single click handler for every player, header and toolbar view, chosen by view ID. Playback
     * controls only send action intents to PlayService; the panel catches up when the service
     * reports back through the sound callbacks.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id ==R.id.loginTextView) {
            startActivityForResult(new Intent(getApplicationContext(),
                    LoginActivity.class), LOGIN_REQUEST);
        } else if (id == R.id.registerTextView) {
            if (AppUser.getCurrentUser() == null) {
                startActivityForResult(new Intent(getApplicationContext(),
                        SignUpActivity.class), SIGN_UP_REQUEST);
            }
        } else if (id == R.id.openPlayerImageButton) {
            // The arrow toggles a collapsed panel to expanded; from any other state it collapses
            // the panel.
            if (slidingLayout.getPanelState().name().equals(
                    SlidingUpPanelLayout.PanelState.COLLAPSED.name())) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            } else {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        } else if (id == R.id.playImageButton) {
            Intent playSound = new Intent(getApplicationContext(), PlayService.class);
            // The last reported position is stored as "current", which the panel and resetPlayer
            // read, before the play action goes to the service.
            AppPreferences.saveInt(MainActivity__.this, "current", episodeCurrentPosition);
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
            // Reloads the episode from storage, so its downloaded and downloading flags are
            // current rather than those of the copy passed to onSoundPreparing. An episode not
            // stored locally stays as it is; without a current episode the tap does nothing.
            Episode storedEpisode = Episode.findById(Episode.class, currentEpisode.getId());
            if (storedEpisode != null) {
                currentEpisode = storedEpisode;
            }
            if (!currentEpisode.isDownloaded() && !currentEpisode.isDownloading()) {
                // From Android 6 on, storage access is a runtime permission. If it is missing, a
                // request is made, and onRequestPermissionsResult clicks this button again once it
                // is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Utils.checkPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String[] INITIAL_PERMS = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,

                        };
                        requestPermissions(INITIAL_PERMS, STORAGE_REQUEST);
                    } else {
                        downloadManager.startDownload(currentEpisode, getString(R.string.downloading));
                    }
                } else {
                    downloadManager.startDownload(currentEpisode, getString(R.string.downloading));
                }
            } else {
                // A downloaded or in-progress episode offers cancellation instead. Confirming
                // cancels by URL, restores the empty icon, fades the ring out and refreshes the
                // visible list; the second listener does nothing.
                AppErrorsManager.showSuccessDialog(this,
                        getString(R.string.are_you_sure_to_cancel_download), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadManager.cancelDownload(currentEpisode.getUrl());
                                downloadImageButton.setImageResource(R.drawable.ic_menu_my_downloads);

                                if (downloadProgressBar != null) {
                                    downloadProgressBar.animate().alpha(0f).setDuration(300);
                                }

                                BaseFragment baseFragment = getActiveFragment();
                                if (baseFragment != null) {
                                    baseFragment.updateList();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            }
        } else if (id == R.id.shareImageButton) {
            if (currentEpisode != null) {
                // The share link comes from the server. The share sheet opens with the title and
                // link when it returns; an error shows nothing.
                connectionManager.getEpisodeShareUrl(currentEpisode, new GetShareUrlCallback() {
                    @Override
                    public void onError(String error) {

                    }

                    @Override
                    public void onGetShareUrlDone(String url) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, currentEpisode.getTitle() + "\n\r" + url);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }
                });
            }


        } else if (id == R.id.episodeImageView) {
            if (currentEpisode != null) {
                // Tapping the artwork collapses the player and opens the current episode's
                // podcast, built from the episode's podcast ID and name.
                collapsePlayer();
                EpisodesFragment episodesFragment = new EpisodesFragment();
                episodesFragment.setTitle(currentEpisode.getPodcastName());
                Bundle bundle = new Bundle();
                Podcast podcast = new Podcast();
                podcast.setPodcastId(currentEpisode.getPodcastId());
                podcast.setPodcastName(currentEpisode.getPodcastName());
                bundle.putParcelable("podcast", podcast);
                episodesFragment.setArguments(bundle);
                addFragment(episodesFragment);
            }
        } else if (id == R.id.topEpisodeTitleTextView) {
            // When the player is expanded, the top title opens the podcast; otherwise it expands
            // the player. Without a current episode there is no podcast to open.
            if (isPlayerOpened && currentEpisode != null) {
                collapsePlayer();
                EpisodesFragment episodesFragment = new EpisodesFragment();
                episodesFragment.setTitle(currentEpisode.getPodcastName());
                Bundle bundle = new Bundle();
                Podcast podcast = new Podcast();
                podcast.setPodcastId(currentEpisode.getPodcastId());
                podcast.setPodcastName(currentEpisode.getPodcastName());
                bundle.putParcelable("podcast", podcast);
                episodesFragment.setArguments(bundle);
                addFragment(episodesFragment);
            } else {
                expandPlayer();
            }
        } else if (id == R.id.favoriteImageButton) {
            // Signed-out users are sent to login. For signed-in users the episode is read again
            // from storage, as the heart is, so a change made in a list is toggled and its other
            // fields are kept. The heart flips at once and the server call goes out without a
            // callback. The local row is then saved with the new 1 or 0 flag and the visible list
            // refreshed.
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
                        BaseFragment baseFragment = getActiveFragment();
                        if (baseFragment != null) {
                            baseFragment.updateList();
                        }
                    } else {
                        imageLoader.DisplayImage(R.drawable.ic_favorite_fill, favoriteImageButton,
                                R.drawable.ic_favorite_empty, null);
                        connectionManager.addToFavorite(currentEpisode.getEpisodeId(), null);
                        currentEpisode.setInFavorite(1);
                        currentEpisode.save();
                        BaseFragment baseFragment = getActiveFragment();
                        if (baseFragment != null) {
                            baseFragment.updateList();
                        }
                    }
                }
            } else {
                startActivityForResult(new Intent(getApplicationContext(),
                        LoginActivity.class), LOGIN_REQUEST);
            }
        } else if (id == R.id.closeImageButton) {
            Intent exitAction = new Intent(getApplicationContext(), PlayService.class);
            exitAction.setAction("com.taltalin.esm3ly.ACTION_EXIT");
            startService(exitAction);
        } else if (id == R.id.settingsButton) {
            // Settings replaces the frame without a back-stack entry. Back handling and
            // getActiveFragment therefore still act on the entry that was on top before.
            SettingsFragment settingsFragment = new SettingsFragment();
            String tag = "settings";
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.mainFrame, settingsFragment, tag);
            ft.commit();
            if (mCenteredTitleTextView != null) {
                mCenteredTitleTextView.setText(R.string.settings);
            }
            openOrCloseMenu();
        } else if (id == R.id.notificationButton) {
            if (notificationBadge != null) {
                notificationBadge.setVisibility(View.INVISIBLE);
            }
            // Opening notifications clears the badge. Unlike settings, this screen gets its own
            // back-stack entry tagged "notifications", so back pops it when an entry lies below.
            NotificationsFragment notificationsFragment = new NotificationsFragment();
            String tag = "notifications";
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.mainFrame, notificationsFragment, tag);
            ft.addToBackStack(tag);
            ft.commit();
            if (mCenteredTitleTextView != null) {
                mCenteredTitleTextView.setText(R.string.notifications);
            }
            openOrCloseMenu();
        } else if (id == R.id.carModeButton) {
            Intent openCarMode = new Intent(this, CarModeActivity.class);
            startActivity(openCarMode);
        } else if (id == R.id.nightmode_imageview) {
            // Either branch flips the stored "isNightMode" flag, sets the matching default night
            // mode and saves the playback position. It then starts a new instance of this activity
            // and finishes the current one, so the screen is rebuilt with the new theme.
            Intent intent = new Intent(this, MainActivity__.class);
            if (!AppPreferences.getBoolean(getApplicationContext(),"isNightMode",false)){
                AppCompatDelegate.setDefaultNightMode((AppCompatDelegate.MODE_NIGHT_YES));
                Log.e("current",""+episodeCurrentPosition);
                AppPreferences.saveInt(MainActivity__.this, "current", episodeCurrentPosition);
                AppPreferences.saveOrEditBoolean(getApplicationContext(),"isNightMode",true);
                Log.d("night", String.valueOf(AppPreferences.getBoolean(getApplicationContext(),"isNightMode",false)));
                startActivity(intent);
                finish();

            }
            else {
                AppCompatDelegate.setDefaultNightMode((AppCompatDelegate.MODE_NIGHT_NO));
                AppPreferences.saveInt(MainActivity__.this, "current", episodeCurrentPosition);
                Log.e("currentLight",""+episodeCurrentPosition);
                AppPreferences.saveOrEditBoolean(getApplicationContext(),"isNightMode",false);
                startActivity(intent);
                finish();
                Log.d("night", String.valueOf(AppPreferences.getBoolean(getApplicationContext(),"isNightMode",false)));

            }

        } else if (id == R.id.carModeImageButton) {
            collapsePlayer();
            Intent openCarMode = new Intent(this, CarModeActivity.class);
            startActivity(openCarMode);
        } else if (id == R.id.userPhotoImageView) {
            if (AppUser.getCurrentUser() != null) {
                Intent editProfile = new Intent(this, SignUpActivity.class);
                editProfile.putExtra("editMode", true);
                startActivity(editProfile);
            }
        } else if (id == R.id.logoutButton) {
            AppErrorsManager.showSuccessDialog(this,
                    getString(R.string.are_you_want_to_logout),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The user ID is read before logOut so it can still be sent with the
                            // logout flag afterwards. The session then ends for the app user,
                            // Facebook, web cookies and Twitter. After that the header is redrawn
                            // and local data cleared. The news fragment is rebuilt from scratch.
                            String userId = AppUser.getCurrentUser().getUserId();
                            AppUser.logOut();
                            FacebookManager.getInstance(MainActivity__.this).logout();
                            CookieSyncManager.createInstance(getApplicationContext());
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeSessionCookie();
                            Twitter.getSessionManager().clearActiveSession();
                            Twitter.logOut();
                            showUserProfile();
                            if (connectionManager != null) {
                                connectionManager.clearData();
                                connectionManager.sendLogoutFlag(userId);
                            }
                            if (logoutButton != null) {
                                logoutButton.setVisibility(View.GONE);
                            }
                            newsFragment = null;
                            // Going through the normal handler rebuilds news, because newsFragment
                            // was just cleared, and updates the checked drawer item.
                            MainActivity__.this.onNavigationItemSelected(navigationView.
                                    getMenu().findItem(R.id.menu_em3ly_news));
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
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
            // Skips back 10000 ms, only when at least that much has played; before that point the
            // button does nothing. Example: at 25000 ms of 100000 ms the target is 15000 ms, sent
            // as 15.0 percent and as milliseconds. The labels update before the service confirms.
            int finalEpisodeDuration = episodeDuration;
            int finalEpisodeCurrentPosition = episodeCurrentPosition;
            if (finalEpisodeCurrentPosition >= 10000) {
                finalEpisodeCurrentPosition -= 10000;
                showPreparing();
                float currentTime = ((float) finalEpisodeCurrentPosition /
                        (float) finalEpisodeDuration) * 100;
                currentTimeSeekBar.setProgress((int) currentTime);
                totalTimeTextView.setText(Utils.getTime(finalEpisodeDuration));
                currentTimeTextView.setText(Utils.getTime(finalEpisodeCurrentPosition));
                currentTimeText.setText(Utils.getTime(finalEpisodeCurrentPosition));
                Intent seekToAction = new Intent(getApplicationContext(), PlayService.class);
                seekToAction.setAction("com.taltalin.esm3ly.ACTION_SEEK_TO");
                seekToAction.putExtra("progress", currentTime);
                seekToAction.putExtra("progressInMillis", finalEpisodeCurrentPosition);
                startService(seekToAction);
            }
        } else if (id == R.id.forwardSecondsImageButton) {
            // Skips ahead 10000 ms, limited to the end. Example: at 55000 ms of a 60000 ms episode
            // the difference is 5000, so the target is exactly 60000 ms and progress 100. At or
            // past the end the button does nothing.
            int finalEpisodeDuration = episodeDuration;
            int finalEpisodeCurrentPosition = episodeCurrentPosition;
            if (finalEpisodeCurrentPosition < finalEpisodeDuration) {
                int different = finalEpisodeDuration - finalEpisodeCurrentPosition;
                if (different >= 10000) {
                    finalEpisodeCurrentPosition += 10000;
                } else {
                    finalEpisodeCurrentPosition += different;
                }
                showPreparing();
                float currentTime = ((float) finalEpisodeCurrentPosition /
                        (float) finalEpisodeDuration) * 100;
                currentTimeSeekBar.setProgress((int) currentTime);
                totalTimeTextView.setText(Utils.getTime(finalEpisodeDuration));
                currentTimeTextView.setText(Utils.getTime(finalEpisodeCurrentPosition));
                currentTimeText.setText(Utils.getTime(finalEpisodeCurrentPosition));
                Intent seekToAction = new Intent(getApplicationContext(), PlayService.class);
                seekToAction.setAction("com.taltalin.esm3ly.ACTION_SEEK_TO");
                seekToAction.putExtra("progress", currentTime);
                seekToAction.putExtra("progressInMillis", finalEpisodeCurrentPosition);
                startService(seekToAction);
            }
        }

    }

    /**
     * Acts only on a successful login or sign-up. If a user is now present, news is reset and
     * reselected so it is rebuilt for that account. Any subscriptions or favorites in the old
     * local database are then offered for import.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            if (requestCode == LOGIN_REQUEST || requestCode == SIGN_UP_REQUEST) {
                User user = AppUser.getCurrentUser();
                if (user != null) {
                    newsFragment = null;
                    onNavigationItemSelected(navigationView.getMenu().findItem(R.id.menu_em3ly_news));
                }
                final OldDatabase oldDatabase = OldDatabase.getInstance(getApplicationContext());
                final List<String> subscriptions = oldDatabase.readSubscriptions();
                final List<String> favorites = oldDatabase.readFavorites();
                // Three choices are offered. Import sends each entry to the server and deletes the
                // old database. Later keeps it, so the next successful login offers it again. The
                // red button deletes it without importing.
                if (subscriptions.size() > 0 || favorites.size() > 0) {
                    OptionsDialog optionsDialog = new OptionsDialog(this,
                            getString(R.string.found_old_data_title));
                    optionsDialog.addButton(getString(R.string.yes_add_them),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    for (String subscriptionId : subscriptions) {
                                        connectionManager.subscribe(subscriptionId, null);
                                    }
                                    for (String favoriteUrl : favorites) {
                                        connectionManager.addToFavorite(favoriteUrl, null);
                                    }
                                    oldDatabase.deleteDatabase();
                                }
                            });
                    optionsDialog.addButton(
                            getString(R.string.later),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                    optionsDialog.addButtonRed(getString(R.string.no_delete_old_data),
                            new View.OnClickListener() {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button opens the drawer while the drawer icon shows. It acts as back when
            // updateBackIcon has switched the icon to the arrow.
            if (actionBarDrawerToggle.isDrawerIndicatorEnabled()) {
                openOrCloseMenu();
            } else {
                onBackPressed();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here catches sign-in changes made in the login, sign-up and profile screens
        // this activity starts.
        showUserProfile();
    }

    /**
     * Shows the back arrow only when more than one entry is stacked and the top one is not a root
     * tagged "ignore"; otherwise the drawer icon shows. Example: news followed by an episode list
     * gives two entries, the top one named with the fragment's own tag, so the arrow shows.
     */
    private void updateBackIcon() {
        int stackCount = fragmentManager.getBackStackEntryCount();
        if (stackCount > 1) {
            if (!fragmentManager.getBackStackEntryAt(stackCount - 1)
                    . getName().equals("ignore")) {
                if (actionBarDrawerToggle != null && getSupportActionBar() != null) {
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
            } else if (actionBarDrawerToggle != null) {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            }
        } else if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public void addFragment(BaseFragment fragment) {
        if (fragment != null) {
            String tag = fragment.getOwnTag();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.mainFrame, fragment, tag);
            ft.addToBackStack(tag);
            ft.commit();
            updateBackIcon();
        }
    }

    /**
     * Pushes a root screen under "ignore" and sets the centered title at once, without waiting for
     * the back-stack listener.
     */
    private void showMenuFragment(BaseFragment fragment) {
        if (fragment != null) {
            Log.d("showMenuFragment", "yes");
            String ignoreTag = "ignore";
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.mainFrame, fragment, ignoreTag);
            ft.addToBackStack(ignoreTag);
            ft.commit();
            if (mCenteredTitleTextView != null) {
                mCenteredTitleTextView.setText(fragment.getTitle());
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        updateBackIcon();
        if (mCenteredTitleTextView != null) {
            if (getActiveFragment() != null) {
                mCenteredTitleTextView.setText(getActiveFragment().getTitle());
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (slidingLayout.getPanelState().name().equals(SlidingUpPanelLayout.PanelState.EXPANDED.name())) {
            collapsePlayer();
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            int stackCount = fragmentManager.getBackStackEntryCount();
            Log.d("stackCount", stackCount + "k");
            if (stackCount > 1) {
                if (fragmentManager.getBackStackEntryAt(stackCount - 1)
                        . getName().equals("ignore")) {
                    finish();
                } else {
                    fragmentManager.popBackStack();
                }
            } else if (fragmentManager.getBackStackEntryCount() <= 1) {
                Log.d("callfinish", "yes");
                finish();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek. setProgress calls from the time updates also reach this
        // listener with fromUser false and are ignored. The extra carries the integer percent,
        // without the milliseconds the skip buttons send.
        if (fromUser) {
            showPreparing();
            Intent seekToAction = new Intent(getApplicationContext(), PlayService.class);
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
     * Every view change in the download callbacks is posted to the UI thread, because views may
     * only be changed there. Each callback refreshes the visible list, since any listed episode's
     * state may have changed. The ring is touched only when the URL is the current episode's.
     */
    @Override
    public void onDownloadStarted(String url) {
        MainActivity__.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment baseFragment = getActiveFragment();
                if (baseFragment != null) {
                    baseFragment.updateList();
                }
            }
        });
        if (url.equals(currentEpisode.getUrl())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadProgressBar.animate().alpha(1f).setDuration(300);
                }
            });
        }
    }

    @Override
    public void onDownloadProgressUpdate(String url, final int progress) {
        MainActivity__.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment baseFragment = getActiveFragment();
                if (baseFragment != null) {
                    baseFragment.updateList();
                }
            }
        });
        if (url.equals(currentEpisode.getUrl())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Fades the ring in when progress arrives while it is transparent, for example
                    // after resetPlayer hid it mid-download.
                    if (downloadProgressBar.getAlpha() == 0) {
                        downloadProgressBar.animate().alpha(1f).setDuration(300);
                    }
                    downloadProgressBar.setProgress(progress);
                }
            });
        }
    }

    @Override
    public void onDownloadCompleted(String url) {
        MainActivity__.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment baseFragment = getActiveFragment();
                if (baseFragment != null) {
                    baseFragment.updateList();
                }
            }
        });
        if (url.equals(currentEpisode.getUrl())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadProgressBar.animate().alpha(0f).setDuration(300);
                    // A finished download leaves the full icon, matching what onSoundPreparing
                    // shows for episodes already downloaded.
                    downloadImageButton.setImageResource(R.drawable.ic_download_full);
                }
            });
        }
    }

    @Override
    public void onDownloadError(String url, String error) {
        MainActivity__.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment baseFragment = getActiveFragment();
                if (baseFragment != null) {
                    baseFragment.updateList();
                }
            }
        });
        if (url.equals(currentEpisode.getUrl())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On error the ring fades out, but the download icon is left as it was.
                    downloadProgressBar.animate().alpha(0f).setDuration(300);
                }
            });
        }
    }

    /**
     * Any denied permission ends the retry here. If all are granted, clicking the download button
     * again reruns its branch, which checks the permission once more before downloading. An empty
     * result array leaves the flag true, and that recheck then decides.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_REQUEST) {
            boolean permissionsGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    permissionsGranted = false;
                    break;
                }
            }
            if (permissionsGranted) {
                downloadImageButton.performClick();
            }
            return;
        }
    }

    /**
     * Restores the last played episode into the collapsed panel at start-up. If a stored podcast
     * ID exists locally, it broadcasts ACTION_PREPARING and fetches the page holding the stored
     * position. Otherwise it looks up a single stored episode by ID, at index 0. Nothing is shown
     * when neither is stored or found.
     */
    private void getLastEpisodeOpen() {
        Log.d("currentEpisode", "last");
        mEpisodes = new ArrayList<>();
        String lastPlayedPodcastId = AppPreferences.getString(getApplicationContext(), "lastPlayedPodcastId");
        playingPosition = AppPreferences.getInt(getApplicationContext(), "playingPosition");
        if (lastPlayedPodcastId != null && !lastPlayedPodcastId.equals("0")) {
            Log.d("currentEpisode", "last///");
            List<Podcast> podcasts = Podcast.find(Podcast.class, "podcast_id = ?", lastPlayedPodcastId);
            if (podcasts != null && podcasts.size() > 0) {
                sendBroadcast(new Intent("com.taltalin.esm3ly.ACTION_PREPARING"));
                // Episodes are fetched in pages of 10
                int page = 0;
                // Example: stored position 23 gives page 2 and index 3 within it; positions 0 to 9
                // stay on page 0 unchanged.
                if (playingPosition >= 10) {
                    page = playingPosition / 10;
                    playingPosition -= page * 10;
                }
                ConnectionManagerProvider.getNewConnectionManager(getApplicationContext())
                        .getEpisodes(page, podcasts.get(0), null,
                                new GetEpisodesCallback() {
                                    @Override
                                    public void onError(String error) {

                                    }

                                    @Override
                                    public void onGetEpisodesDone(List<Episode> episodes) {
                                        mEpisodes.addAll(episodes);
                                        // A page shorter than the index leaves the panel as it
                                        // is. Otherwise currentEpisode is replaced whenever this
                                        // response arrives.
                                        if (playingPosition >= mEpisodes.size()) {
                                            return;
                                        }
                                        currentEpisode = mEpisodes.get(playingPosition);
                                        Log.d("currentEpisode", currentEpisode.getTitle() + "k");
                                        showLastEpisodePanel();
                                    }
                                });
            }
        } else {
            playingPosition = 0;
            String lastPlayedEpisodeId = AppPreferences.getString(getApplicationContext(), "lastPlayedEpisodeId");
            if (lastPlayedEpisodeId != null && !lastPlayedEpisodeId.equals("0")) {
                List<Episode> storedEpisodes = Episode.find(Episode.class, "episode_id = ?", lastPlayedEpisodeId);
                if (storedEpisodes != null && storedEpisodes.size() > 0) {
                    mEpisodes.addAll(storedEpisodes);
                    currentEpisode = mEpisodes.get(playingPosition);
                    Log.d("currentEpisode", currentEpisode.getTitle());
                    showLastEpisodePanel();
                }
            }

        }

    }

    /**
     * After 500 ms posted on the panel view, shows the episode title in both title views and
     * collapses the panel. The bar becomes visible without any playback being started.
     */
    private void showLastEpisodePanel() {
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
        // Releases the download progress registration, so the singleton manager does not keep
        // this activity.
        if (currentEpisode != null) {
            downloadManager.removeDownloadProgressCallback(currentEpisode.getUrl(), this);
        }
    }
}
