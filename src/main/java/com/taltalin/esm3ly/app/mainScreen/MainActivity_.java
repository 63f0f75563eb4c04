/*
 * Runs the app's main screen: a navigation drawer that swaps content screens inside
 * R.id.mainFrame, and a sliding player panel that mirrors what PlayService is doing. Playback
 * callbacks from BasePlayActivity (onSoundPreparing, onSoundTimeUpdated and the rest) update the
 * panel. User actions on the panel go back to PlayService as Intents with action strings such as
 * ACTION_PLAY and ACTION_SEEK_TO. Download progress reaches the activity through
 * DownloadProgressCallback, registered per episode URL. Back-stack entries tagged "ignore" mark
 * top-level menu screens, and updateBackIcon, onBackPressed and getActiveFragment all depend on
 * that tag. Fragment work needs setUpViews to have run first, because it assigns fragmentManager.
 */
package com.taltalin.esm3ly.app.mainScreen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.signUpScreen.SignUpActivity;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoader;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.Twitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for drawer items, every clickable view, back-stack changes, the seek bar
 * and download progress, so most behaviour below is chosen by branching on a view or item id.
 */
@SuppressLint("SetTextI18n")
public class MainActivity_ extends BasePlayActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, MainActivityController, FragmentManager.OnBackStackChangedListener,
        SeekBar.OnSeekBarChangeListener, DownloadProgressCallback {
    /**
     * Request code for the login screen; onActivityResult handles it the same way as
     * SIGN_UP_REQUEST.
     */
    private static final int LOGIN_REQUEST = 4;
    private static final int SIGN_UP_REQUEST = 5;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult matches it before
     * retrying the download.
     */
    private static final int STORAGE_REQUEST = 1338;
    /**
     * Static, so every instance shares it; setUpViews sets it from whether AppUser has a current
     * user.
     */
    private static boolean isUserLoggedIn;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    // Panel's views
    private SlidingUpPanelLayout slidingLayout;
    private ImageButton openPlayerImageButton;
    private ImageButton playImageButton;
    private ImageButton favoriteImageButton;
    private ImageButton downloadImageButton;
    /**
     * Takes the place of playImageButton while audio is buffering; showPreparing and hidePreparing
     * swap the two.
     */
    private ProgressWheel preparingProgressBar;
    private ImageView episodeImageView;
    private TextView topEpisodeTitleTextView;
    /**
     * Its max is set to 100, so the main progress is a percentage of the episode and the secondary
     * progress holds the buffering percentage.
     */
    private AppCompatSeekBar currentTimeSeekBar;
    private TextView totalTimeTextView;
    private TextView currentTimeTextView;
    /**
     * Compact time label shown only while the panel is collapsed; currentTimeTextView is the
     * expanded-panel counterpart.
     */
    private TextView currentTimeText;

    private TextView episodeTitleTextView;
    /**
     * Shown and hidden by animating alpha between 0 and 1 rather than by visibility, so callers
     * test getAlpha() to know whether it is showing.
     */
    private CircularProgressBar downloadProgressBar;

    // Player Variables
    private Episode currentEpisode;
    /**
     * Position and length in milliseconds, copied from onSoundTimeUpdated; the skip buttons read
     * them, and the position is saved under "current" in sharedPreferences.
     */
    private int episodeCurrentPosition;
    private int episodeDuration;
    /**
     * Written only by the panel listener; it decides whether a tap on the top title opens the
     * podcast's episodes or expands the panel.
     */
    private boolean isPlayerOpened;
    // Toolbar's views
    private TextView mCenteredTitleTextView;
    // Menu header's views
    private TextView loginTextView;
    private TextView registerTextView;
    private TextView slashTextView;
    private CircularImageView userPhotoImageView;

    /**
     * Assigned in setUpViews; addFragment and showMenuFragment use it, so neither can run before
     * that.
     */
    private FragmentManager fragmentManager;

    /**
     * Menu screens are created lazily in onNavigationItemSelected and reused afterwards.
     * newsFragment is reset to null after login and logout so that a fresh NewsFragment is built.
     */
    private BaseFragment newsFragment;
    private BaseFragment categoriesFragment;
    private BaseFragment myPodcastsFragment;
    private BaseFragment myDownloadsFragment;
    private BaseFragment myFavoritesFragment;
    private BaseFragment mAboutFragment;
    /**
     * Managers
     */
    private ConnectionManager connectionManager;
    /**
     * Shared download manager; this activity registers itself as the progress callback for the
     * current episode's URL only.
     */
    private AppDownloadManager downloadManager;
    /**
     * Created lazily in showUserProfile, which onResume calls; resetPlayer and onSoundPreparing
     * use it without a null check.
     */
    private AppImageLoader imageLoader;
    private View notificationBadge;
    private ImageView logoutButton;
/**
 * Private preference file "MyPref"; its only key here, "current", stores the last playback
 * position in milliseconds.
 */
private SharedPreferences sharedPreferences;
    /**
     * Index of the last played episode, read from AppPreferences; getLastEpisodeOpen reduces it to
     * an index within one page of ten.
     */
    private int playingPosition = 0;
    /**
     * Episodes loaded while restoring the last played item; only the entry at playingPosition is
     * used.
     */
    private List<Episode> mEpisodes;

    static {
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawables referenced from resources work through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Returns null because this screen supplies no Store of its own to the base class.
     */
    @Override
    protected Store getActivityStore() {
        return null;
    }

    /**
     * Returns null for the same reason: there is no ActionsCreator for this screen.
     */
    @Override
    protected ActionsCreator getActivityActionCreator() {
        return null;
    }

    /**
     * Besides the base setup, opens a podcast's episode list when the activity is started from a
     * web link or from a notification. addFragment needs fragmentManager, which setUpViews
     * assigns, so that must already have happened.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Web link path: a URI whose "podcastid" query parameter holds 42 opens an
        // EpisodesFragment for a Podcast carrying only id 42, with "fromWeb" set to true; a URI
        // without that parameter opens nothing.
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
                bundle.putBoolean("fromWeb", true);
                fragment.setArguments(bundle);
                addFragment(fragment);
            }
        } else if (getIntent() != null && getIntent().getBooleanExtra("openPodcast", false)) {
            AppPreferences.saveOrEditBoolean(getApplicationContext(), "hasNotifications", false);
            if (notificationBadge != null) {
                notificationBadge.setVisibility(View.INVISIBLE);
            }
            // getStringExtra returns null when the extra is absent, and the Podcast is still
            // created with that null id.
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

    @Override
    protected void setUpToolbar() {
        drawerLayout = findViewById(R.id.drawerLayout);
        Toolbar toolbar = findViewById(R.id.toolBar);
        if (toolbar != null) {
            mCenteredTitleTextView = toolbar.findViewById(R.id.centeredTitleTextView);
            // Invalidating the options menu and calling syncState on every open and close keeps
            // the toolbar icon matched to the drawer's real state.
            actionBarDrawerToggle = new ActionBarDrawerToggle(MainActivity_.this, drawerLayout, R.string.open_menu,
                    R.string.close_menu) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu();
                    syncState();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                    syncState();
                }
            };
            drawerLayout.setDrawerListener(actionBarDrawerToggle);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                // The back arrow is installed as the up indicator; updateBackIcon later chooses
                // between it and the drawer icon by toggling setDrawerIndicatorEnabled.
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("");
            }
            actionBarDrawerToggle.syncState();
        }
    }

    @Override
    protected void setUpViews() {
sharedPreferences=getSharedPreferences("MyPref",MODE_PRIVATE);
        // Runs the connection manager's init only when installation is not yet marked done and a
        // token exists; the string "0" is treated as "no value" here, as it is for the last-played
        // ids.
        if (!AppPreferences.getBoolean(getApplicationContext(), "isInstallationDone") &&
                !AppPreferences.getString(getApplicationContext(), "tokenid").equals("0")) {
            ConnectionManagerProvider.getNewConnectionManager(getApplicationContext()).init();
        }
        isUserLoggedIn = AppUser.getCurrentUser() != null;
        slidingLayout = findViewById(R.id.slidingLayout);
        openPlayerImageButton = findViewById(R.id.openPlayerImageButton);
        playImageButton = findViewById(R.id.playImageButton);
        downloadImageButton = findViewById(R.id.downloadImageButton);
        ImageButton episodeInfoImageButton = findViewById(R.id.episodeInfoImageButton);
        ImageButton carModeImageButton = findViewById(R.id.carModeImageButton);
        ImageButton backwardSecondsImageButton = findViewById(R.id.backwardSecondsImageButton);
        ImageButton forwardSecondsImageButton = findViewById(R.id.forwardSecondsImageButton);

        favoriteImageButton = findViewById(R.id.favoriteImageButton);
        ImageButton closeImageButton = findViewById(R.id.closeImageButton);
        ImageButton shareImageButton = findViewById(R.id.shareImageButton);
        preparingProgressBar = findViewById(R.id.preparingProgressBar);
        ImageButton playPreviousImageButton = findViewById(R.id.playPreviousImageButton);
        ImageButton playNextImageButton = findViewById(R.id.playNextImageButton);
        episodeImageView = findViewById(R.id.episodeImageView);
        currentTimeSeekBar = findViewById(R.id.currentTimeSeekBar);
        currentTimeTextView = findViewById(R.id.currentTimeTextView);
        currentTimeText = findViewById(R.id.currentTimeText);

        totalTimeTextView = findViewById(R.id.totalTimeTextView);
        topEpisodeTitleTextView = findViewById(R.id.topEpisodeTitleTextView);
        episodeTitleTextView = findViewById(R.id.episodeTitleTextView);
        downloadProgressBar = findViewById(R.id.downloadProgressBar);
        // Starts fully transparent so that onDownloadStarted and onDownloadProgressUpdate can fade
        // it in.
        if (downloadProgressBar != null) {
            downloadProgressBar.setAlpha(0f);
        }
        connectionManager = ConnectionManagerProvider.getNewConnectionManager(getApplicationContext());
        downloadManager = AppDownloadManager.getInstance(getApplicationContext());
      // Fixes the seek bar to a 0–100 scale; every setProgress call below passes a percentage.
      currentTimeSeekBar.setMax(100);
        // Read once here and captured by the panel listener, so the expanded panel's
        // currentTimeTextView shows the position saved at the last stop or destroy until
        // onSoundTimeUpdated overwrites it.
        int current=sharedPreferences.getInt("current",0);
        Log.e("current",current+"");
        currentTimeSeekBar.setOnSeekBarChangeListener(this);
        openPlayerImageButton.setOnClickListener(this);
        playImageButton.setOnClickListener(this);
        // These buttons may be missing from a given layout, in which case findViewById returns
        // null, so each one is wired only if found.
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
        // Panel state changes flip isPlayerOpened, the arrow icon, the top label and which time
        // label is visible.
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelCollapsed(View panel) {
                // Collapsed: the top row shows the episode title and the compact time label
                // appears.
                isPlayerOpened = false;
                openPlayerImageButton.setImageResource(R.drawable.arrow_up);
                if (topEpisodeTitleTextView != null && currentEpisode != null) {
                    topEpisodeTitleTextView.setText(currentEpisode.getTitle());
                }
                currentTimeText.setVisibility(View.VISIBLE);

            }

            @Override
            public void onPanelExpanded(View panel) {
                // Expanded: the top row switches to the podcast name and the expanded time views
                // are refreshed from the latest known position.
                isPlayerOpened = true;
                openPlayerImageButton.setImageResource(R.drawable.arrow_down);
                if (topEpisodeTitleTextView != null && currentEpisode != null) {
                    topEpisodeTitleTextView.setText(currentEpisode.getPodcastName());
                    totalTimeTextView.setText(Utils.getTime(currentEpisode.getDuration()));
                    currentTimeTextView.setText(Utils.getTime(episodeCurrentPosition));
                    currentTimeText.setText(Utils.getTime(episodeCurrentPosition));

                    // The seek bar works in percent of the episode
                    currentTimeSeekBar.setProgress((int) ((float) episodeCurrentPosition / episodeDuration * 100));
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

        // Every menu item and submenu item gets the app font through Utils.applyFontToMenuItem;
        // navigationView is dereferenced below without a null guard.
        navigationView = findViewById(R.id.menuNavigation);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
// Apply font to every item in the menu
        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    Utils.applyFontToMenuItem(this, subMenuItem);
                }
            }

            Utils.applyFontToMenuItem(this, mi);
        }

        // Handles header's views
        assert navigationView != null;
        // All header controls come from header view 0, the drawer's only header as used here.
        loginTextView = navigationView.getHeaderView(0).findViewById(R.id.loginTextView);
        registerTextView = navigationView.getHeaderView(0).findViewById(R.id.registerTextView);
        slashTextView = navigationView.getHeaderView(0).findViewById(R.id.slashTextView);
        userPhotoImageView = navigationView.getHeaderView(0).findViewById(R.id.userPhotoImageView);
        ImageView notificationButton = navigationView.getHeaderView(0).findViewById(R.id.notificationButton);
        notificationBadge = navigationView.getHeaderView(0).findViewById(R.id.notificationBadge);
        ImageView carModeButton = navigationView.getHeaderView(0).findViewById(R.id.carModeButton);
        ImageView nightmode_imageview = navigationView.getHeaderView(0).findViewById(R.id.nightmode_imageview);
        ImageView settingsButton = navigationView.getHeaderView(0).findViewById(R.id.settingsButton);
        logoutButton = navigationView.getHeaderView(0).findViewById(R.id.logoutButton);
        // The badge appears only when the "hasNotifications" preference is true; opening the
        // notifications screen hides it again.
        if (AppPreferences.getBoolean(getApplicationContext(), "hasNotifications", false) &&
                notificationBadge != null) {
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
        // Registering for back-stack changes keeps the toolbar icon and centred title in step with
        // whatever screen is on top.
        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        Log.d("VisitFirstTime", String.valueOf(AppPreferences.getBoolean(getApplicationContext(), "VisitFirstTime", false)));
        // The first visit opens categories and clears "VisitFirstTime", so later launches take the
        // news branch. Only the news branch restores the last played episode.
        if (AppPreferences.getBoolean(getApplicationContext(), "VisitFirstTime")) {
            navigationView.setCheckedItem(R.id.menu_categories);
            String tag;
            FragmentTransaction fragmentTransaction;
            if (newsFragment == null) {
                categoriesFragment = new CategoriesFragment();
            }
            categoriesFragment.setTitle(getString(R.string.categories));
            // The "ignore" tag marks a top-level menu screen; updateBackIcon shows the drawer icon
            // for it, and onBackPressed finishes the activity from it.
            tag = "ignore";
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.mainFrame, categoriesFragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
            AppPreferences.saveOrEditBoolean(getApplicationContext(), "VisitFirstTime", false);
        } else {
            Log.d("callnewsFragment", "yes");
            navigationView.setCheckedItem(R.id.menu_em3ly_news);
            String tag;
            FragmentTransaction fragmentTransaction;
            if (newsFragment == null) {
                newsFragment = new NewsFragment();
            }
            newsFragment.setTitle(getString(R.string.esm3ly_news));
            tag = "ignore";
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.mainFrame, newsFragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
            // Loads the last played episode so the collapsed panel can show it without starting
            // playback.
            getLastEpisodeOpen();
        }
    }

    /**
     * The back-stack entry name doubles as the fragment tag, because every transaction here passes
     * the same string to both add or replace and addToBackStack. It returns null when the stack is
     * empty, or when any exception occurs, such as a cast failure for a non-BaseFragment.
     */
    public BaseFragment getActiveFragment() {
        BaseFragment fragment;
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                fragment = null;
            } else {
                String tag = getSupportFragmentManager().
                        getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
            }
        } catch (Exception e) {
            // Do Nothing
            fragment = null;
        }
        return fragment;
    }

    /**
     * Switches the drawer header between two states: signed in (photo, welcome text, logout
     * visible) and signed out (placeholder photo, login and register links).
     */
    private void showUserProfile() {
        if (imageLoader == null) {
            imageLoader = AppImageLoaderUniversal.getInstance(getApplicationContext());
        }
        User user = AppUser.getCurrentUser();
        if (user != null) {
            userPhotoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            userPhotoImageView.setBorderAlpha(1);
            imageLoader.DisplayImage(user.getProfilePictureUrl(), userPhotoImageView, R.drawable.profile_empty);
            registerTextView.setVisibility(View.GONE);
            slashTextView.setVisibility(View.GONE);
            // Builds text such as the welcome string, a space and then the username, and makes it
            // unclickable so it no longer opens login.
            loginTextView.setText(getString(R.string.welcome_small) + " " + user.getUsername());
            loginTextView.setClickable(false);
            // Show Logout button
            if (logoutButton != null) {
                logoutButton.setVisibility(View.VISIBLE);
            }
        } else {
            userPhotoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            userPhotoImageView.setBorderAlpha(0);
            imageLoader.DisplayImage(R.drawable.profile_empty, userPhotoImageView, R.drawable.profile_empty, null);
            registerTextView.setText(R.string.register);
            registerTextView.setVisibility(View.VISIBLE);
            slashTextView.setVisibility(View.VISIBLE);
            loginTextView.setText(R.string.login);
            loginTextView.setClickable(true);
            // Hide Logout button
            if (logoutButton != null) {
                logoutButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the start-side drawer; onNavigationItemSelected and the header buttons call it to
     * close the drawer after a choice.
     */
    private void openOrCloseMenu() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
        }
    }

    /**
     * Otto subscription required by the base class; this screen ignores the events.
     */
    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    /**
     * Clears every panel view to an empty state before a new episode loads; it uses imageLoader,
     * so onResume must have run showUserProfile first.
     */
    private void resetPlayer() {
        Log.d("resetPlayer", "yes");
        downloadImageButton.setImageResource(R.drawable.ic_menu_my_downloads);
        downloadProgressBar.animate().alpha(0f).setDuration(300);
        downloadProgressBar.setProgress(0);
        imageLoader.DisplayImage(R.drawable.empty_image, episodeImageView, R.drawable.empty_image, null);
        episodeTitleTextView.setText("");
        topEpisodeTitleTextView.setText("");
        currentTimeSeekBar.setProgress(0);
        currentTimeSeekBar.setSecondaryProgress(0);
        totalTimeTextView.setText(Utils.getTime(0L));
        currentTimeTextView.setText(Utils.getTime(0L));
        currentTimeText.setText(Utils.getTime(0L));
    }

    @Override
    public void onSoundPreparing(final Episode episode) {
        if (initPlayerPanel(episode)) {
            if (currentEpisode != null) {
                downloadManager.removeDownloadProgressCallback(currentEpisode.getUrl(), this);
            }
            downloadManager.addDownloadProgressCallback(episode.getUrl(), this);
            currentEpisode = episode;
            resetPlayer();
            // Show Buffering
            showPreparing();
            // Check if episode is downloadable
            connectionManager.checkEpisodeDownloadable(episode.getEpisodeId(), new
                    CheckEpisodeDownloadableCallback() {
                        @Override
                        public void onCheckEpisodeDownloadableDone(boolean isDownloadable) {
                            if (isDownloadable) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadImageButton.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadImageButton.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }
                    });

            // Check if episode is downloaded
            if (DownloadsUtils.isDownloaded(episode.getUrl(), downloadManager.getDownloadManager())) {
                downloadImageButton.setImageResource(R.drawable.ic_download_full);
            }
            // Check if episode is favorite
            Episode updatedEpisode = Episode.findById(Episode.class, episode.getId());
            if (updatedEpisode != null && updatedEpisode.isInFavorite() == 1) {
                imageLoader.DisplayImage(R.drawable.ic_favorite_fill, favoriteImageButton,
                        R.drawable.ic_favorite_empty, null);
            } else {
                imageLoader.DisplayImage(R.drawable.ic_favorite_empty, favoriteImageButton,
                        R.drawable.ic_favorite_empty, null);
            }
            // Load Picture
            imageLoader.DisplayImage(episode.getPodcastImageUrl(), episodeImageView, R.drawable.empty_image);
            episodeTitleTextView.setText(episode.getTitle());
            topEpisodeTitleTextView.setText(episode.getTitle());
        }

    }

    @Override
    public void onSoundStarted(Episode episode) {
        // Change play button's icon
        playImageButton.setImageResource(R.drawable.pause);
        if (initPlayerPanel(episode)) {
            episodeTitleTextView.setText(episode.getTitle());
            topEpisodeTitleTextView.setText(episode.getTitle());
            hidePreparing();
        }

    }

    @Override
    public void onSoundPaused(Episode episode) {
        if (initPlayerPanel(episode)) {
            episodeTitleTextView.setText(episode.getTitle());
            topEpisodeTitleTextView.setText(episode.getTitle());
            hidePreparing();
            // Change play button's icon
            playImageButton.setImageResource(R.drawable.play);
        }
    }

    @Override
    public void onSoundStopped(Episode episode) {
        Log.d("onSoundStopped", "yesk");
        sharedPreferences.edit().putInt("current",episodeCurrentPosition).commit();
        hidePlayer();
        // Change play button's icon
        playImageButton.setImageResource(R.drawable.play);
    }

    @Override
    public void onSoundTimeUpdated(int duration, int currentPosition) {
        this.episodeDuration = duration;
        this.episodeCurrentPosition = currentPosition;
        float currentTime = (float) episodeCurrentPosition / episodeDuration * 100;
        currentTimeSeekBar.setProgress((int) currentTime);
        totalTimeTextView.setText(Utils.getTime(episodeDuration));
        currentTimeTextView.setText(Utils.getTime(episodeCurrentPosition));
        currentTimeText.setText(Utils.getTime(episodeCurrentPosition));

        hidePreparing();

    }

    @Override
    public void onBuffering(Episode episode, int percent) {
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
        slidingLayout.postDelayed( new Runnable() {
            @Override
            public void run() {
                Log.d("episodetitle",episode.getTitle()+"k");
                episodeTitleTextView.setText(episode.getTitle());
                topEpisodeTitleTextView.setText(episode.getTitle());
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }, 800);
    }

    // Util methods
    private boolean initPlayerPanel(Sound sound) {
        boolean panelShown;
        if (sound == null) {
            hidePlayer();
            panelShown = false;
        } else {
            showPlayer();
            panelShown = true;
        }
        return panelShown;
    }

    /**
     * Only an expanded panel is collapsed; hidden or collapsed panels stay as they are.
     */
    private void collapsePlayer() {
        if (slidingLayout != null && SlidingUpPanelLayout.PanelState.EXPANDED.name().
                equals(slidingLayout.getPanelState().name())) {
            Log.d("collapsePlayer", "yesk");
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Expands from either hidden or collapsed; an anchored or already expanded panel is left as
     * is.
     */
    private void expandPlayer() {
        if (slidingLayout != null && (SlidingUpPanelLayout.PanelState.HIDDEN.name().
                equals(slidingLayout.getPanelState().name()) ||
                SlidingUpPanelLayout.PanelState.COLLAPSED.name().equals(slidingLayout.getPanelState().name()))) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Reveals a hidden panel by expanding it; a collapsed panel stays collapsed, so repeated
     * playback events don't pop it open.
     */
    private void showPlayer() {
        if (slidingLayout != null && SlidingUpPanelLayout.PanelState.HIDDEN.name().
                equals(slidingLayout.getPanelState().name())) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    private void hidePlayer() {
        if (slidingLayout != null) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    /**
     * The play button is GONE while the spinner shows; hidePreparing reverses both.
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

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();
        // "Now playing" is never checked, so the highlight stays on the screen actually shown.
        if (id != R.id.menu_now_playing) {
            menuItem.setChecked(true);
        }
        if (id == R.id.menu_now_playing) {
            // Resume the last played podcast or episode
            String lastPlayedPodcastId = AppPreferences.getString(getApplicationContext(), "lastPlayedPodcastId");
            if (lastPlayedPodcastId != null && !lastPlayedPodcastId.equals("0")) {
                expandPlayer();
                playImageButton.performClick();
            } else {
                String lastPlayedEpisodeId = AppPreferences.getString(getApplicationContext(), "lastPlayedEpisodeId");
                if (lastPlayedEpisodeId != null && !lastPlayedEpisodeId.equals("0")) {
                    expandPlayer();
                    playImageButton.performClick();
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
            // These screens check the "IsLoginUser" preference, not AppUser; a signed-out user is
            // sent to LoginActivity, and onActivityResult handles the return.
            if (!AppPreferences.getBoolean(getApplicationContext(), "IsLoginUser")) {

                startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), LOGIN_REQUEST);

            } else {
                if (myPodcastsFragment == null) {
                    myPodcastsFragment = new PodcastsFragment();
                    myPodcastsFragment.setTitle(getString(R.string.my_podcasts));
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
        // Runs after every branch, including the login redirect, toggling the drawer that was open
        // when the item was chosen.
        openOrCloseMenu();
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.loginTextView) {
            startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), LOGIN_REQUEST);
        } else if (id == R.id.registerTextView) {
            if (AppUser.getCurrentUser() == null) {
                startActivityForResult(new Intent(getApplicationContext(), SignUpActivity.class), SIGN_UP_REQUEST);
            }
        } else if (id == R.id.openPlayerImageButton) {
            // Only a collapsed panel expands; any other state, including hidden, becomes
            // collapsed.
            if (slidingLayout.getPanelState().name().equals(SlidingUpPanelLayout.PanelState.COLLAPSED.name())) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            } else {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

        } else if (id == R.id.playImageButton) {
            // The current position is saved before the play request is sent, so "current" holds
            // the point at which the user pressed play.
            Intent playSound = new Intent(getApplicationContext(), PlayService.class);
            Log.e("play",episodeCurrentPosition+"");

            sharedPreferences.edit().putInt("current",episodeCurrentPosition).commit();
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
            // Reloads currentEpisode from the database so that its downloaded and downloading
            // flags are current; an episode not stored locally stays as it is, and without a
            // currentEpisode the tap does nothing.
            Episode storedEpisode = Episode.findById(Episode.class, currentEpisode.getId());
            if (storedEpisode != null) {
                currentEpisode = storedEpisode;
            }
            // A downloaded or in-progress episode leads to a cancel confirmation; any other
            // episode starts a download, after the storage permission check on Android M and
            // later.
            if ((currentEpisode.isDownloaded() || currentEpisode.isDownloading())) {
                // Cancel Download
                AppErrorsManager.showSuccessDialog(this, getString(R.string.are_you_sure_to_cancel_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadManager.cancelDownload(currentEpisode.getUrl());
                                downloadImageButton.setImageResource(R.drawable.ic_menu_my_downloads);
                                if (downloadProgressBar != null) {
                                    downloadProgressBar.animate().alpha(0f).setDuration(300);
                                }
                                // Update Active Fragment in case it was MyDownloadsFragment
                                BaseFragment baseFragment = getActiveFragment();
                                if (baseFragment != null) {
                                    baseFragment.updateList();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do Nothing
                            }
                        }
                );
            } else {
                 // Download Here
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!(Utils.checkPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        // declare the permissions name that needed
                        String[] INITIAL_PERMS = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        };
                        // request permissions to use the user storage
                        requestPermissions(INITIAL_PERMS, STORAGE_REQUEST);
                    } else {
                        downloadManager.startDownload(currentEpisode, getString(R.string.downloading));
                    }
                } else {
                    downloadManager.startDownload(currentEpisode, getString(R.string.downloading));
                }
            }
        } else if (id == R.id.shareImageButton) {
            if (currentEpisode != null) {
                // The share link is fetched asynchronously and then sent as plain text: the title,
                // "\n\r", and the URL. A failure is ignored and no share sheet appears.
                connectionManager.getEpisodeShareUrl(currentEpisode, new GetShareUrlCallback() {
                    @Override
                    public void onGetShareUrlDone(String url) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, currentEpisode.getTitle() + "\n\r" + url);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }
        } else if (id == R.id.episodeImageView) {
            // Collapses the panel and opens the current episode's podcast, building a Podcast from
            // the episode's podcast id and name.
            if (currentEpisode != null) {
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
        } else if (id == R.id.topEpisodeTitleTextView)
        {
            // When expanded, a tap opens the podcast's episodes just as the image tap does; when
            // collapsed, it expands the panel. Without a currentEpisode there is no podcast to open.
            if(isPlayerOpened && currentEpisode != null) {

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
            }else
                {    expandPlayer();    }

        }  else if (id == R.id.favoriteImageButton) {
            // Favourites need a signed-in AppUser. The episode is read again from the database, as
            // the heart is, so a change made in a list is toggled and its other fields are kept.
            // The icon changes first, the server call is made with a null callback, the local flag
            // is flipped and saved, and the visible list is refreshed in case it shows favourites.
            if (AppUser.getCurrentUser() != null) {
                if (currentEpisode != null) {
                    Episode storedEpisode = Episode.findById(Episode.class, currentEpisode.getId());
                    if (storedEpisode != null) {
                        currentEpisode = storedEpisode;
                    }
                    if (currentEpisode.isInFavorite() == 1) {
                        // Change icon here to empty heart
                        imageLoader.DisplayImage(R.drawable.ic_favorite_empty, favoriteImageButton,
                                R.drawable.ic_favorite_empty, null);
                        connectionManager.removeFromFavorite(currentEpisode.getEpisodeId(), null);
                        currentEpisode.setInFavorite(0);
                        currentEpisode.save();
                        // Update Active Fragment in case it was MyFavoritesFragment
                        BaseFragment baseFragment = getActiveFragment();
                        if (baseFragment != null) {
                            baseFragment.updateList();
                        }
                    } else {
                        // Change icon here to fill heart
                        imageLoader.DisplayImage(R.drawable.ic_favorite_fill, favoriteImageButton,
                                R.drawable.ic_favorite_empty, null);
                        connectionManager.addToFavorite(currentEpisode.getEpisodeId(), null);
                        currentEpisode.setInFavorite(1);
                        currentEpisode.save();
                        // Update Active Fragment in case it was MyFavoritesFragment
                        BaseFragment baseFragment = getActiveFragment();
                        if (baseFragment != null) {
                            baseFragment.updateList();
                        }
                    }
                }
            } else {
                startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), LOGIN_REQUEST);
            }

        } else if (id == R.id.closeImageButton) {
            // Asks PlayService to exit; hiding the panel is left to the playback callbacks that
            // follow.
            Intent exitAction = new Intent(getApplicationContext(), PlayService.class);
            exitAction.setAction("com.taltalin.esm3ly.ACTION_EXIT");
            startService(exitAction);

        } else if (id == R.id.settingsButton) {
            // Settings replaces the content without a back-stack entry, so onBackStackChanged does
            // not fire and the title is set here by hand.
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
            NotificationsFragment notificationsFragment = new NotificationsFragment();
            String tag = "notifications";
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainFrame, notificationsFragment, tag);
            // Notifications go on the back stack under their own tag, so updateBackIcon shows the
            // back arrow and Back returns to the previous screen.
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
            // Flips the "isNightMode" preference, sets AppCompat's default night mode to match,
            // and restarts this activity so the new theme applies. finish() then triggers
            // onDestroy, which stops PlayService.
            Intent intent = new Intent(this, MainActivity_.class);
            if (!AppPreferences.getBoolean(getApplicationContext(), "isNightMode", false)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                AppPreferences.saveOrEditBoolean(getApplicationContext(), "isNightMode", true);
                Log.d("night", String.valueOf(AppPreferences.getBoolean(getApplicationContext(), "isNightMode", false)));
                startActivity(intent);
                finish();
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                AppPreferences.saveOrEditBoolean(getApplicationContext(), "isNightMode", false);
                startActivity(intent);
                finish();
                Log.d("night", String.valueOf(AppPreferences.getBoolean(getApplicationContext(), "isNightMode", false)));
            }

        } else if (id == R.id.carModeImageButton) {
            collapsePlayer();
            Intent openCarMode = new Intent(this, CarModeActivity.class);
            startActivity(openCarMode);

        } else if (id == R.id.userPhotoImageView) {
            // Only a signed-in user can open SignUpActivity in edit mode from the photo.
            if (AppUser.getCurrentUser() != null) {
                // Show Edit Profile
                Intent editProfile = new Intent(this, SignUpActivity.class);
                editProfile.putExtra("editMode", true);
                startActivity(editProfile);
            }
        } else if (id == R.id.logoutButton) {
            // After confirmation, logout signs the user out, clears web cookies and sessions,
            // refreshes the header, clears server-side data, and returns to a fresh news screen.
            AppErrorsManager.showSuccessDialog(this, getString(R.string.are_you_want_to_logout),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            {
                                // The user id is captured first so that it is still at hand for
                                // sendLogoutFlag after the logout steps below.
                                String userId = AppUser.getCurrentUser().getUserId();
                                // Log out from user manager
                                AppUser.logOut();
                                // Log out from facebook
                                FacebookManager.getInstance(MainActivity_.this).logout();

                                // Make sure facebook and twitter doesn't work
                                CookieSyncManager.createInstance(getApplicationContext());
                                CookieManager cookieManager = CookieManager.getInstance();
                                cookieManager.removeSessionCookie();
                                Twitter.getSessionManager().clearActiveSession();
                                Twitter.logOut();

                                // Handle views
                                showUserProfile();
                                // Handle connection manager stuff
                                if (connectionManager != null) {
                                    connectionManager.clearData();
                                    connectionManager.sendLogoutFlag(userId);
                                }
                                // Hide Logout button
                                if (logoutButton != null) {
                                    logoutButton.setVisibility(View.GONE);
                                }
                                // Go back to news
                                newsFragment = null;
                                onNavigationItemSelected(navigationView.getMenu().findItem(R.id.menu_em3ly_news));
                            }


                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do Nothing
                        }
                    }
            );
        } else if (id == R.id.episodeInfoImageButton) {
            // Collapses the panel and shows details for the current episode, passed as a
            // Parcelable under "episode".
            if (currentEpisode != null) {
                collapsePlayer();
                EpisodeInfoFragment episodeInfoFragment = new EpisodeInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("episode", currentEpisode);
                episodeInfoFragment.setArguments(bundle);
                addFragment(episodeInfoFragment);
            }
        } else if (id == R.id.backwardSecondsImageButton) {
            // Steps back 10000 ms, i.e. ten seconds, only when at least that much has played; at
            // 7000 ms the tap does nothing. For example, 70000 of 200000 becomes 60000, which is
            // 30 percent, and both the percent and the milliseconds are sent with ACTION_SEEK_TO.
            int finalEpisodeDuration = episodeDuration;
            int finalEpisodeCurrentPosition = episodeCurrentPosition;
            if (finalEpisodeCurrentPosition >= (10000)) {
                finalEpisodeCurrentPosition -= 10000;
                // Show Buffering
                showPreparing();
                // Calculate % of the progress
                float currentTime = (float) finalEpisodeCurrentPosition / finalEpisodeDuration * 100;
                currentTimeSeekBar.setProgress((int) currentTime);
                totalTimeTextView.setText(Utils.getTime(finalEpisodeDuration));
                currentTimeTextView.setText(Utils.getTime(finalEpisodeCurrentPosition));
                currentTimeText.setText(Utils.getTime(finalEpisodeCurrentPosition));

                // Start Playing from this point
                Intent seekToAction = new Intent(getApplicationContext(), PlayService.class);
                seekToAction.setAction("com.taltalin.esm3ly.ACTION_SEEK_TO");
                seekToAction.putExtra("progress", currentTime);
                seekToAction.putExtra("progressInMillis", finalEpisodeCurrentPosition);
                startService(seekToAction);
            }
        } else if (id == R.id.forwardSecondsImageButton) {
            int finalEpisodeDuration = episodeDuration;
            int finalEpisodeCurrentPosition = episodeCurrentPosition;
            // Steps forward ten seconds but never past the end. For example, with a duration of
            // 100000 and a position of 95000, the difference is 5000, so the new position is
            // 100000, or 100 percent; nothing happens once the position has reached the duration.
            if (finalEpisodeCurrentPosition < finalEpisodeDuration) {
                int different = finalEpisodeDuration - finalEpisodeCurrentPosition;
                if (different >= (10000)) {

                    finalEpisodeCurrentPosition += 10000;
                } else {
                    finalEpisodeCurrentPosition += different;
                }
                // Show Buffering
                showPreparing();
                // Calculate % of the progress
                float currentTime = (float) finalEpisodeCurrentPosition / finalEpisodeDuration * 100;
                currentTimeSeekBar.setProgress((int) currentTime);
                totalTimeTextView.setText(Utils.getTime(finalEpisodeDuration));
                currentTimeTextView.setText(Utils.getTime(finalEpisodeCurrentPosition));
                currentTimeText.setText(Utils.getTime(finalEpisodeCurrentPosition));

                // Start Playing from this point
                Intent seekToAction = new Intent(getApplicationContext(), PlayService.class);
                seekToAction.setAction("com.taltalin.esm3ly.ACTION_SEEK_TO");
                seekToAction.putExtra("progress", currentTime);
                seekToAction.putExtra("progressInMillis", finalEpisodeCurrentPosition);
                startService(seekToAction);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode && (requestCode == LOGIN_REQUEST || requestCode == SIGN_UP_REQUEST)) {
            // Handle User Data
            User user = AppUser.getCurrentUser();
            if (user != null) {
                newsFragment = null;
                onNavigationItemSelected(navigationView.getMenu().findItem(R.id.menu_em3ly_news));
            }
            // Handle old data transition
            final OldDatabase oldDatabase = OldDatabase.getInstance(getApplicationContext());
            final List<String> subscriptions = oldDatabase.readSubscriptions();
            final List<String> favorites = oldDatabase.readFavorites();
            // The dialog appears only if either list has entries; the two delete choices remove
            // the old database, so it is not offered again.
            if (subscriptions.size() > 0 || favorites.size() > 0) {
                // Show options dialog
                OptionsDialog optionsDialog = new OptionsDialog(this, getString(R.string.found_old_data_title));
                optionsDialog.addButton(getString(R.string.yes_add_them), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each stored entry is sent to the server with a null callback, so
                        // individual failures are not reported before the old database is deleted.
                        for (String subscriptionId : subscriptions) {
                            connectionManager.subscribe(subscriptionId, null);
                        }
                        for (String favoriteUrl : favorites) {
                            connectionManager.addToFavorite(favoriteUrl, null);
                        }
                        oldDatabase.deleteDatabase();
                    }
                });
                optionsDialog.addButton(getString(R.string.later), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keep the old data for now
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            if (actionBarDrawerToggle.isDrawerIndicatorEnabled()) {
                openOrCloseMenu();
            } else {
                onBackPressed();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUserProfile();
    }

    /**
     * Replaces menu's back button with active fragment's back button
     */
    private void updateBackIcon() {
        int stackCount = fragmentManager.getBackStackEntryCount();
        if (stackCount > 1) {
            // Check for ignore
            if (!fragmentManager.getBackStackEntryAt(stackCount - 1).getName().equals("ignore")) {
                // Show back icon in toolbar , only if action bar drawer toggle is initialized
                if (actionBarDrawerToggle != null && getSupportActionBar() != null) {
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_orange_24dp);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
            } else {
                // Show menu drawer always ( to prevent cases i.e : {home -> category -> back } )
                if (actionBarDrawerToggle != null) {
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
                }
            }

        } else {
            // Show menu drawer always ( to prevent cases i.e : {home -> category -> back } )
            if (actionBarDrawerToggle != null) {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            }
        }
    }

    @Override
    public void addFragment(BaseFragment fragment) {
        String tag;
        FragmentTransaction fragmentTransaction;
        if (fragment != null) {
            tag = fragment.getOwnTag();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainFrame, fragment, tag);
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
            updateBackIcon();
        }
    }

    /**
     * Menu screens are pushed with the "ignore" tag, so pressing Back from any of them finishes
     * the activity instead of returning to the previous menu screen; the title is set straight
     * away because getActiveFragment cannot tell apart several "ignore" entries.
     */
    private void showMenuFragment(BaseFragment fragment) {
        if (fragment != null) {
            Log.d("showMenuFragment", "yes");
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

    @Override
    public void onBackStackChanged() {
        updateBackIcon();
        if (mCenteredTitleTextView != null && getActiveFragment() != null) {
            mCenteredTitleTextView.setText(getActiveFragment().getTitle());
        }
    }

    @Override
    public void onBackPressed() {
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
            } else if (fragmentManager.getBackStackEntryCount() <= 1) {
                Log.d("callfinish", "yes");
                finish();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Show Buffering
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

    @Override
    public void onDownloadStarted(String url) {
        // Update Active Fragment in case it was MyDownloadsFragment
        runOnUiThread(new Runnable() {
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
        // Update Active Fragment in case it was MyDownloadsFragment
        runOnUiThread(new Runnable() {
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
                    // The fade-in starts only while the ring is still transparent, so later
                    // updates don't restart the animation.
                    if (downloadProgressBar.getAlpha() == 0f) {
                        downloadProgressBar.animate().alpha(1f).setDuration(300);
                    }
                    downloadProgressBar.setProgress(progress);
                }
            });
        }
    }

    @Override
    public void onDownloadCompleted(String url) {
        // Update Active Fragment in case it was MyDownloadsFragment
        runOnUiThread(new Runnable() {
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
                    // A finished download hides the ring and marks the button as downloaded.
                    downloadImageButton.setImageResource(R.drawable.ic_download_full);
                }
            });
        }
    }

    @Override
    public void onDownloadError(String url, String error) {
        // Update Active Fragment in case it was MyDownloadsFragment
        runOnUiThread(new Runnable() {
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
                    // An error only hides the ring; the download icon is left as it was.
                    downloadProgressBar.animate().alpha(0f).setDuration(300);
                }
            });
        }
    }

    // Retries the download once storage access is granted
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Any single denial cancels the retry. An empty grantResults array leaves permitted true,
        // which also leads to the retry click.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_REQUEST) {
            boolean permitted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    permitted = false;
                    break;
                }
            }
            if (permitted) {
                downloadImageButton.performClick();
            }
        }
    }

    /**
     * Restores the last played item into the panel without playing it. For a podcast, episodes
     * come in pages of ten, so a stored position of 23 becomes page 2, index 3. For a single
     * episode, the local database row at index 0 is used.
     */
    private void getLastEpisodeOpen() {
        mEpisodes = new ArrayList<>();
        String lastPlayedPodcastId = AppPreferences.getString(getApplicationContext(), "lastPlayedPodcastId");
        playingPosition = AppPreferences.getInt(getApplicationContext(), "playingPosition");
        if (lastPlayedPodcastId != null && !lastPlayedPodcastId.equals("0")) {
            List<Podcast> podcasts = Podcast.find(Podcast.class, "podcast_id = ?", lastPlayedPodcastId);
            if (podcasts != null && podcasts.size() > 0) {
                // This broadcast is sent before the episode page is requested, ahead of any panel
                // update.
                sendBroadcast(new Intent("com.taltalin.esm3ly.ACTION_PREPARING"));
                // Episodes are loaded in pages of 10
                int page = 0;
                if (playingPosition >= 10) {
                    page = playingPosition / 10;
                    playingPosition = playingPosition - (page * 10);

                }
                ConnectionManagerProvider.getNewConnectionManager(getApplicationContext()).getEpisodes(page, podcasts.get(0),
                        null, new GetEpisodesCallback() {
                            @Override
                            public void onGetEpisodesDone(final List<Episode> episodes) {
                                // The episode at the reduced index within the fetched page becomes
                                // currentEpisode before the panel shows it; a shorter page leaves
                                // the panel as it is.
                                mEpisodes.addAll(episodes);
                                if (playingPosition >= mEpisodes.size()) {
                                    return;
                                }
                                currentEpisode = mEpisodes.get(playingPosition);
                                Log.d("currentEpisode",currentEpisode.getTitle()+"k");
                                showLastEpisodePanel();
                            }

                            @Override
                            public void onError(String error) {

                            }
                        });
            }
        } else {
            // A single stored episode always sits at index 0 of mEpisodes.
            playingPosition = 0;
            String lastPlayedEpisodeId = AppPreferences.getString(getApplicationContext(), "lastPlayedEpisodeId");
            if (lastPlayedEpisodeId != null && !lastPlayedEpisodeId.equals("0")) {
                List<Episode> storedEpisodes = Episode.find(Episode.class, "episode_id = ?", lastPlayedEpisodeId);
                if (storedEpisodes != null && storedEpisodes.size() > 0) {
                    mEpisodes.addAll(storedEpisodes);
                    currentEpisode = mEpisodes.get(playingPosition);
                    showLastEpisodePanel();
                }
            }
        }
    }

    private void showLastEpisodePanel() {
        // After a 500 ms delay, shows the restored episode's title and moves the panel to
        // collapsed.
        slidingLayout.postDelayed( new Runnable() {
            @Override
            public void run() {
                episodeTitleTextView.setText(currentEpisode.getTitle());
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
    Log.e("current",episodeCurrentPosition+"");
    sharedPreferences.edit().putInt("current",episodeCurrentPosition).commit();

        stopService(new Intent(MainActivity_.this,PlayService.class));

}
}
