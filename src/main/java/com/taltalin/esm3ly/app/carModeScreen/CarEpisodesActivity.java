/*
 * Shows the user's downloaded or favorite episodes in car mode, picking the mode from the intent
 * extras, and plays a tapped episode through PlayService. Loads are requested through
 * EpisodesActionsCreator, and results come back as an Otto bus Event in onViewChangeEvent. That
 * handler copies the EpisodesStore contents into the adapter's list and chooses between the rows
 * and a mode-specific empty image. The resume, swipe-to-refresh and scroll paths share page,
 * isLoading and isInit. Page 0 clears the list and the store before requesting, and favorites
 * advance the page when the list nears its end. Download callbacks from the adapter come back
 * through updateList, which rereads the store from the database.
 */
package com.taltalin.esm3ly.app.carModeScreen;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.app.episodesScreen.EpisodesActionsCreator;
import com.taltalin.esm3ly.app.episodesScreen.EpisodesStore;
import com.taltalin.esm3ly.app.episodesScreen.ListUpdater;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.services.PlayService;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseActivity;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Car mode list of the user's downloaded or favorite episodes, with:
 * 1. Empty view for empty list
 * 2. Progress view for wait
 * 3. A swipe-to-refresh episodes list
 */
public class CarEpisodesActivity extends BaseActivity implements AdapterView.OnItemClickListener, ListUpdater {
    private ListView contentListView;
    /**
     * Set when a load-more fires and cleared by finishLoadMore on the next bus event; while set,
     * isScrollCompleted cannot fire again.
     */
    private boolean isLoading;
    private LinearLayout loadMoreProgress;
    private EpisodesCarListAdapter episodesListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar waitProgress;
    private int currentScrollState;
    private int currentVisibleItemCount;
    /**
     * Zero-based favorites page. Zero means a fresh load that clears the list, and only
     * isScrollCompleted moves it past zero.
     */
    private int page;
    private ImageView emptyImageView;
    private boolean isMyDownloads;
    private boolean isMyFavorites;
    private int emptyImageResId;
    /**
     * Becomes true after the first load request; once set, setUpViews no longer rereads the mode
     * from the intent extras.
     */
    private boolean isInit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display awake for as long as this list is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts with the downloads empty image; refreshList, updateEpisodes and the no_changes event
     * switch it to the mode's image once a result is known.
     */
    public CarEpisodesActivity() {
        emptyImageResId = R.drawable.empty_download_car;
        page = 0;
        isLoading = false;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.layout_list_items_car;
    }

    @Override
    protected void setUpToolbar() {
    }

    @Override
    protected void setUpViews() {
        Fabric.with(this, new Crashlytics());
        if (!isInit) {
            isMyDownloads = getIntent().getBooleanExtra("isMyDownloads", false);
            isMyFavorites = getIntent().getBooleanExtra("isMyFavorites", false);
        }
        if (getTitle() == null)
            setTitle(getString(R.string.podcasts));
        waitProgress = (ProgressBar) findViewById(R.id.waitProgress);
        RelativeLayout exitLayout = (RelativeLayout) findViewById(R.id.exitLayout);
        emptyImageView = (ImageView) findViewById(R.id.emptyImageView);
        waitProgress.setVisibility(View.VISIBLE);
        if (waitProgress.getIndeterminateDrawable() != null)
            waitProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        contentListView = (ListView) findViewById(R.id.contentListView);
        loadMoreProgress = Utils.getListLoadMoreView(getApplicationContext());
        // The footer is collapsed before it is added, so it takes no height but still occupies the
        // last list position.
        hideFooter();
        contentListView.addFooterView(loadMoreProgress);
        contentListView.setOnItemClickListener(this);
        // Starts empty. The adapter keeps this ArrayList, which updateEpisodes refills in place,
        // and reports download activity back to this activity as its ListUpdater.
        episodesListAdapter = new EpisodesCarListAdapter(this, new ArrayList<Episode>(), this);
        contentListView.setAdapter(episodesListAdapter);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        contentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                // Pull-to-refresh is enabled only when the first row sits at the very top; for
                // example, firstVisibleItem 0 with the top child at -12 px disables it, so
                // scrolling upward inside the list is not taken as a refresh.
                int topRowVerticalPosition = (contentListView == null || contentListView.getChildCount() == 0) ?
                        0 : contentListView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });
        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from page 0, which makes the load methods clear the
                // list and the store before requesting.
                page = 0;
                if (isMyDownloads) {
                    getMyDownloads();
                } else if (isMyFavorites) {
                    getMyFavorites();
                }
            }
        });
    }

    /**
     * Marks the list as loading when it is
     * scrolled near its end
     */
    private void isScrollCompleted() {
        // Fires when more than two rows are visible and the last visible one is within three of
        // the end, counting the footer; for 20 adapter items that means position 17 or later.
        // Favorites then load their next page; onViewChangeEvent clears isLoading through
        // finishLoadMore.
        if (currentVisibleItemCount > 2 &&
                (contentListView.getLastVisiblePosition() >= contentListView.getAdapter().getCount() - 3) &&
                !isLoading) {
            // For downloads no request is made here, and the flag stays set until the next event
            // reaches onViewChangeEvent.
            isLoading = true;
            if (isMyFavorites) {
                page++;
                getMyFavorites();
            }
        }
    }

    /**
     * Displays whatever emptyImageResId holds at the time, so callers set the mode or error
     * drawable first.
     */
    private void showEmptyImage() {
        if (emptyImageView != null) {
            AppImageLoaderUniversal.getInstance(getApplicationContext()).DisplayImage(emptyImageResId, emptyImageView, emptyImageResId, null);
            emptyImageView.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyImage() {
        if (emptyImageView != null) {
            emptyImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handle UI for load more
     */
    private void finishLoadMore() {
        hideFooter();
        isLoading = false;
    }

    private void getMyDownloads() {
        // Only a first-page load shows the spinner and empties both the adapter and the store, so
        // earlier rows are not shown alongside the new result.
        if (waitProgress != null && page == 0) {
            waitProgress.setVisibility(View.VISIBLE);
            if (episodesListAdapter != null)
                episodesListAdapter.clear();
            ((EpisodesStore) mStore).clearEpisodes();
        }
        ((EpisodesActionsCreator) mActionsCreator).getMyDownloads();
        isInit = true;
    }

    private void getMyFavorites() {
        // Like downloads, only a first-page load clears the list and store.
        if (waitProgress != null && page == 0) {
            waitProgress.setVisibility(View.VISIBLE);
            if (episodesListAdapter != null)
                episodesListAdapter.clear();
            ((EpisodesStore) mStore).clearEpisodes();
        }
        ((EpisodesActionsCreator) mActionsCreator).getMyFavorites(page, null);
        isInit = true;
    }

    /**
     * The adapter calls this on the main thread for each download start, progress tick, completion
     * or error. It rereads the store from the database and then redraws, and synchronized
     * serializes overlapping calls on this activity.
     */
    @Override
    public synchronized void updateList() {
        ((EpisodesStore) mStore).refreshFromDatabase();
        updateEpisodes();
    }

    @Override
    public void refreshList() {
        // Only toggles the empty image from the adapter's current size; it requests no data.
        if (episodesListAdapter.getEpisodes().size() == 0) {
            if (isMyFavorites) {
                emptyImageResId = R.drawable.empty_favorite_car;
            } else {
                emptyImageResId = R.drawable.empty_download_car;
            }
            showEmptyImage();
        } else {
            hideEmptyImage();
        }
    }

    @Override
    public void requestPermission(String[] INITIAL_PERMS) {
        //not used in this screen
    }

    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {
        // hiding progress on response
        if (waitProgress != null) {
            waitProgress.setVisibility(View.GONE);
        }
        // Every event, whatever its type, ends the pull-to-refresh spinner and any pending
        // load-more, so an error also lets isScrollCompleted fire again.
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        finishLoadMore();
        // Types other than the three below get only the UI reset above.
        switch (event.getType()) {
            case "episodes_updated": {
                updateEpisodes();
            }
            break;
            case "error": {
                // The message is read from the event data under the key error; showError then
                // swaps in the no-connection image.
                showError(((String) event.getData().get("error")));
            }
            break;
            case "no_changes": {
                // no_changes leaves the rows as they are and only decides whether the empty image
                // shows.
                if (episodesListAdapter.getEpisodes().size() == 0) {
                    if (isMyFavorites) {
                        emptyImageResId = R.drawable.empty_favorite_car;
                    } else {
                        emptyImageResId = R.drawable.empty_download_car;
                    }
                    showEmptyImage();
                } else
                    hideEmptyImage();
            }
            break;
        }
    }

    /**
     * Update UI according to episodes
     */
    private void updateEpisodes() {
        if (episodesListAdapter != null) {
            // Clears and refills the same list object the adapter reads instead of assigning a new
            // one, so getCount and getView see the change after notifyDataSetChanged.
            episodesListAdapter.getEpisodes().clear();
            episodesListAdapter.getEpisodes().addAll(((EpisodesStore) mStore).getEpisodes());
            episodesListAdapter.notifyDataSetChanged();
            if (episodesListAdapter.getEpisodes().size() == 0) {
                if (isMyFavorites) {
                    emptyImageResId = R.drawable.empty_favorite_car;
                } else {
                    emptyImageResId = R.drawable.empty_download_car;
                }
                showEmptyImage();
            } else
                hideEmptyImage();
        }
    }

    @Override
    protected Store getActivityStore() {
        // Each call builds a new EpisodesStore on this activity's bus id, and the load methods
        // cast mStore back to this type.
        return new EpisodesStore(getApplicationContext(), getBusId());
    }

    @Override
    protected ActionsCreator getActivityActionCreator() {
        return new EpisodesActionsCreator(getApplicationContext(), getBusId());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header view is added, so the position indexes the adapter's list directly.
        String episodeId = episodesListAdapter.getEpisodes().get(position).getEpisodeId();

        ConnectionManagerProvider.getNewConnectionManager(getApplicationContext()).sendListenFlag(episodeId);

        //Start Service to Play and update list
        Intent playSound = new Intent(getApplicationContext(), PlayService.class);
        playSound.setAction("com.taltalin.esm3ly.ACTION_PLAY_NEW_LIST");
        // PlayService receives the whole current list and the tapped index rather than a single
        // episode.
        playSound.putParcelableArrayListExtra("newListOfEpisodes", episodesListAdapter.getEpisodes());
        playSound.putExtra("playingPosition", position);
        startService(playSound);
        // Saves podcast id 0 with the chosen episode id. CarModeActivity's play button treats
        // podcast 0 as absent and then accepts this episode id, so play works after returning
        // there.
        AppPreferences.saveString(getApplicationContext(), "lastPlayedPodcastId", "0");
        AppPreferences.saveInt(getApplicationContext(), "playingPosition", -1);
        AppPreferences.saveString(getApplicationContext(), "lastPlayedEpisodeId", episodeId);

        finish();
    }

    /**
     * Show errorMessage
     *
     * @param errorMessage the error message
     */
    protected void showError(String errorMessage) {
        AppErrorsManager.showErrorDialog(CarEpisodesActivity.this, errorMessage);
        // Only the image changes; rows already in the adapter stay in place.
        emptyImageResId = R.drawable.no_internet;
        showEmptyImage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With either mode set, every resume reloads from page 0, including after returning from
        // another screen; with neither flag set, nothing is requested.
        if (!isInit || isMyDownloads || isMyFavorites) {
            page = 0;
            if (isMyDownloads) {
                getMyDownloads();
            } else if (isMyFavorites) {
                getMyFavorites();
            }
        }
    }

    protected void hideFooter() {
        // Hides the footer by giving its first child zero height instead of removing it, so the
        // ListView keeps the footer row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        if (loadMoreProgress != null)
            loadMoreProgress.getChildAt(0).setLayoutParams(params);
    }
}
