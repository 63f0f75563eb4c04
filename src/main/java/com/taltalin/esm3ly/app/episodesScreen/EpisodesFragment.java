/*
 * Shows a scrollable list of episodes in one of five modes chosen from the fragment arguments: one
 * podcast's episodes, local downloads, the user's favorites, search results or news. setUpViews
 * reads the arguments, builds the list with a load-more footer and an optional spacer header, and
 * wires the search, scroll and pull-to-refresh listeners. onResume then starts the first load for
 * the current mode. Each loader fetches a page through ConnectionManager or the local Episode
 * table, posts its UI work to a main-thread Handler, appends rows to the adapter and shows either
 * the rows or an empty or no-internet image. The fields page, isLoading and searched coordinate
 * paging: scrolling near the end advances page, paged errors step it back, and clearing loads
 * reset it to 0.
 */
package com.taltalin.esm3ly.app.episodesScreen;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.podcastInfoScreen.PodcastInfoFragment;
import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.app.searchScreen.SearchFragment;
import com.taltalin.esm3ly.core.callbacks.GetEpisodesCallback;
import com.taltalin.esm3ly.core.dialogs.OptionsDialog;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.esm3ly.core.services.PlayService;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EpisodesFragment extends BaseFragment implements AdapterView.OnItemClickListener, ListUpdater {

    /**
     * Request code passed with requestPermissions so the permission result can be matched to this
     * request.
     */
    private static final int WRITE_REQUEST_CODE = 122;
    private ListView contentListView;
    /**
     * Load-more footer. It stays attached to the list, and hideFooter and showFooter only change
     * its first child's height between 0 and footerHeight.
     */
    private LinearLayout loadMoreProgress;
    private ProgressBar waitProgress;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView emptyImageView;

    /**
     * Bound to the main looper, so UI changes made from network callbacks run on the main thread
     * whatever thread delivers the callback.
     */
    private Handler mHandler;

    /**
     * Null until a button in the filter dialog sets it. It is sent with the getEpisodes and
     * getMyFavorites requests; the downloads loaders sort locally and ignore it.
     */
    private Filter mFilter;

    private SearchView searchView;
    private TextView searchTitle;
    private RelativeLayout searchContainer;
    /**
     * True from a submitted query until the search is closed or a clearing getEpisodes runs. While
     * it is true, loadMoreData does not page a podcast's episodes.
     */
    private boolean searched;

    private MenuItem shareMenuItem, filterMenuItem, infoItem;


    /**
     * Guards the argument reading in setUpViews, and in onResume it stops a podcast list from
     * being reloaded on every resume. The loaders set it as soon as they start, and closing a
     * submitted search resets it.
     */
    private boolean isInit;
    private boolean isMyFavorites;
    private boolean isMyDownloads;
    private boolean isSearch;
    private boolean isNews;
    /**
     * Set by isScrollCompleted before a load-more and cleared by the loaders' completion handlers,
     * so only one load-more request is in flight at a time.
     */
    private boolean isLoading;

    private String ownTag;

    private EpisodesStore store;
    private Podcast podcast;

    private EpisodesActionsCreator actionsCreator;
    public EpisodesListAdapter episodesListAdapter;

    private ConnectionManager connectionManager;

    private boolean fromWeb;

    private String searchQuery;
    private String newsType;
    /**
     * Updated on every onScroll. isScrollCompleted needs more than 2 rows visible before it pages.
     */
    private int currentVisibleItemCount;

    /**
     * Drawable that showEmptyImage applies. Callers set it before calling, by mode: downloads,
     * favorites or the default.
     */
    private int emptyImageResId = R.drawable.empty_podcasts;

    /**
     * Zero-based page index sent with each paged request. A clear resets it to 0, loadMoreData
     * increments it, and a paged error decrements it.
     */
    private int page = 0;

    /**
     * Whether the search bar is slid into view. It keeps hideSearch and showSearch from restarting
     * an animation that already matches.
     */
    private boolean isSearchShown = false;
    /**
     * Pixel height of the expanded footer, converted from 30dp in setUpViews.
     */
    private int footerHeight;
    /**
     * Read from the arguments and forwarded unchanged to PodcastInfoFragment; getInt yields 0 when
     * the key is missing.
     */
    private int MyPodcasts;

    @Override
    protected int getFragmentResourceId() {
        return R.layout.layout_list_items_with_searsh;
    }

    @Override
    public String getOwnTag() {
        // Falls back to "episodes" when no tag was set through setOwnTag.
        return ownTag != null ? ownTag : "episodes";
    }

    public void setOwnTag(String ownTag) {
        this.ownTag = ownTag;
    }

    @Override
    public synchronized void updateList() {

        // The rows are read again from the database, where downloads and favourites are saved;
        // the store's list is never filled here.
        List<Episode> episodes = episodesListAdapter.getEpisodes();
        for (int i = 0; i < episodes.size(); i++) {
            // The lookup uses the row's database id. When nothing is saved under that id, the
            // in-memory episode stays in its slot.
            Episode saved = Episode.findById(Episode.class, episodes.get(i).getId());
            if (saved != null) {
                episodes.set(i, saved);
            }
        }
        episodesListAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshList() {

        if (episodesListAdapter.getEpisodes().size() == 0) {
            if (isMyDownloads) {
                emptyImageResId = R.drawable.empty_download;
            } else if (isMyFavorites) {
                emptyImageResId = R.drawable.empty_favorite;
            } else {
                emptyImageResId = R.drawable.empty_podcasts;
            }
            showEmptyImage();
        } else {
            hideEmptyImage();
        }
    }

    @Override
    public void requestPermission(String[] INITIAL_PERMS) {

        requestPermissions(INITIAL_PERMS, WRITE_REQUEST_CODE);
    }

    @Override
    protected void setUpViews(View view) {

        Fabric.with(getActivity(), new Crashlytics());
        connectionManager = ConnectionManagerProvider.getNewConnectionManager(getActivity());
        mHandler = new Handler(Looper.getMainLooper());
        episodesListAdapter = new EpisodesListAdapter(getActivity(), new ArrayList<Episode>(),
                EpisodesFragment.this, isMyDownloads, isMyFavorites, (podcast != null)? podcast.getDownloadable() : "0");

        // Arguments are read only before the first load. When the view is rebuilt after isInit
        // became true, the mode fields keep their earlier values.
        if (!isInit) {

            // podcast stays null when the key is absent, and the non-podcast modes below then
            // decide the list's content.
            podcast = getArguments().getParcelable("podcast");
            fromWeb = getArguments().getBoolean("fromWeb", false);
            isMyDownloads = getArguments().getBoolean("isMyDownloads", false);
            isMyFavorites = getArguments().getBoolean("isMyFavorites", false);
            isSearch = getArguments().getBoolean("isSearch", false);
            isNews = getArguments().getBoolean("isNews", false);
            MyPodcasts = getArguments().getInt("MyPodcasts");
            // newsType is read only in news mode; getNews sends it with every news request.
            if (isNews){
                newsType = getArguments().getString("type");
            }

            // Search and news screens get no options menu, so the filter, share and info items
            // never appear there.
            if (isSearch || isNews) {
                setHasOptionsMenu(false);
            }
        }

        // The default title applies only when the caller set none. onResume later overrides it for
        // the downloads, favorites, search and news modes.
        if (getTitle() == null) {
            setTitle(getString(R.string.podcasts));
        }

        waitProgress = (ProgressBar) view.findViewById(R.id.waitProgress);
        emptyImageView = (ImageView) view.findViewById(R.id.emptyImageView);

        searchContainer = (RelativeLayout) view.findViewById(R.id.searchContainer);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        searchTitle = (TextView) view.findViewById(R.id.searchTitle);
        // The hint is wrapped in an HTML font tag so it shows in a fixed color instead of the
        // theme's hint color.
        searchView.setQueryHint(Html.fromHtml("<font color = #F38820>" + getResources().getString(R.string.search) + "</font>"));
        // Finds the framework's internal ids for SearchView's text field and its search and close
        // buttons by name, so those child views can be tinted with the primary color below.
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        int iconId = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_button", null, null);
        int iconIdClose = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        TextView textView = (TextView) searchView.findViewById(id);
        ImageView icon = (ImageView) searchView.findViewById(iconId);
        ImageView imageClose = (ImageView) searchView.findViewById(iconIdClose);
        textView.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorPrimary));
        icon.setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorPrimary));
        imageClose.setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorPrimary));
        waitProgress.setVisibility(View.VISIBLE);
        // The spinner is tinted only when it has an indeterminate drawable to tint.
        if (waitProgress.getIndeterminateDrawable() != null)
            waitProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor
                            (getActivity().getApplicationContext(), R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN);

        contentListView = (ListView) view.findViewById(R.id.contentListView);
        loadMoreProgress = Utils.getListLoadMoreView(getActivity().getApplicationContext());
        footerHeight = (int) Utils.convertDpToPixel(30, getActivity().getApplicationContext());

        // Collapsing the footer before it is attached means the list starts without a visible
        // load-more row.
        hideFooter();

        contentListView.addFooterView(loadMoreProgress);

        // Empty header reserves room for the search bar shown above a podcast's episodes
        if (podcast != null) {

            // hideSearch slides the search container up by the same 60dp, so the header keeps the
            // first episode clear of the bar while it is shown.
            float height = Utils.convertDpToPixel(60, getActivity().getApplicationContext());
            LinearLayout header = new LinearLayout(getActivity());
            AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) height);
            header.setLayoutParams(headerParams);
            contentListView.addHeaderView(header);
        }

        // Click positions include the spacer header when there is one; onItemClick subtracts it.
        contentListView.setOnItemClickListener(this);

        // News mode uses NewEpisodesListAdapter. It is assigned to the EpisodesListAdapter field,
        // so every later call goes through that type's methods.
        if (isNews){
            Log.d("NewEpisodesListAdapter", "yes");
            episodesListAdapter = new NewEpisodesListAdapter(getActivity(), new ArrayList<Episode>(),
                    EpisodesFragment.this, isMyDownloads, isMyFavorites,
                    (podcast != null)? podcast.getDownloadable() : "0");
        }else {
            episodesListAdapter = new EpisodesListAdapter(getActivity(), new ArrayList<Episode>(),
                    EpisodesFragment.this, isMyDownloads, isMyFavorites,
                    (podcast != null)? podcast.getDownloadable() : "0");
            Log.d("EpisodesListAdapter", "yes");
        }
        // The header and footer are added before setAdapter, an order that older ListView versions
        // require.
        contentListView.setAdapter(episodesListAdapter);

        // The search starts collapsed and its container hidden. onResume shows the container only
        // in podcast mode.
        searchView.setIconified(true);

        if (searchContainer != null)
            searchContainer.setVisibility(View.GONE);

        // A submit marks the list as showing search results and runs the search through
        // setSearchQuery. Typing alone triggers nothing, because onQueryTextChange returns false
        // and starts no request.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                searched = true;
                setSearchQuery(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Tapping the collapsed search hides the title text and expands the field for typing.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchTitle.setVisibility(View.GONE);
                searchView.setIconified(false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                searchTitle.setVisibility(View.VISIBLE);

                // Closing the search while a submitted query's results are shown resets to page 0
                // and reruns onResume to reload the full list. Otherwise nothing is reloaded.
                if (searched) {
                    searched = false;
                    isInit = false;
                    page = 0;

                    onResume();
                }
                return false;
            }
        });

        // Runs on each view setup while fromWeb is true. A logged-in user is subscribed to the
        // podcast through the actions creator; otherwise only a prompt to log in is shown, using
        // the same success snack.
        if (fromWeb) {
            if (AppUser.getCurrentUser() != null) {
                ((EpisodesActionsCreator) mActionsCreator).subscribePodcast(podcast);
                AppErrorsManager.showSuccessSnack(getActivity().getWindow().getDecorView(),
                        getString(R.string.subscribe_succeed));
            } else {
                AppErrorsManager.showSuccessSnack(getActivity().getWindow().getDecorView(),
                        getString(R.string.need_to_login));
            }
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        // The listener has two jobs: onScrollStateChanged checks whether to load the next page,
        // and onScroll decides whether pull-to-refresh is allowed and slides the search bar.
        contentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                // Checked on every scroll state change, including the change back to idle, so a
                // fling that ends near the bottom still pages.
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                currentVisibleItemCount = visibleItemCount;

                // Pull-to-refresh is enabled only when the first row is at the top and not partly
                // scrolled off. With firstVisibleItem 0 but a top of -12 it stays disabled, so a
                // downward swipe scrolls the list instead of refreshing.
                int topRowVerticalPosition = (contentListView == null || contentListView.getChildCount() == 0) ? 0 : contentListView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

                // In podcast mode, a growing first visible index means scrolling down: the bar
                // hides and refresh is disabled, overriding the line above. Scrolling back up
                // shows the bar and enables refresh again.
                if (mLastFirstVisibleItem < firstVisibleItem && podcast != null) {
                    hideSearch();

                    swipeRefreshLayout.setEnabled(false);
                }

                if (mLastFirstVisibleItem > firstVisibleItem && podcast != null) {
                    showSearch();

                    swipeRefreshLayout.setEnabled(true);
                }

                mLastFirstVisibleItem = firstVisibleItem;
            }

            // Starts at 0 and belongs to this listener instance, so the direction is judged
            // against the previous onScroll call.
            private int mLastFirstVisibleItem;
        });

        // Reloads the current mode from page 0. The checks run in order, podcast first, then
        // downloads, favorites, search and news. Search runs directly with the stored query and
        // clears the adapter itself.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                page = 0;

                if (podcast != null) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            getEpisodes(podcast, true);
                        }
                    });

                } else if (isMyDownloads) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            getMyDownloads(true);
                        }
                    });

                } else if (isMyFavorites) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            getMyFavorites(true);
                        }
                    });

                } else if (isSearch) {
                    search();
                } else if (isNews) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            getNews(true);
                        }
                    });

                }
            }
        });
    }

    /**
     * Does nothing once the fragment is detached, because the dp conversion needs the activity's
     * context. The container slides up by 60dp over 300ms.
     */
    private void hideSearch() {

        if (getActivity() != null && isSearchShown) {
            searchContainer.animate().translationY(-Utils.convertDpToPixel(60,
                    getActivity().getApplicationContext())).setDuration(300);
            isSearchShown = false;
        }
    }

    /**
     * Slides the container back to its resting position over 300ms, and only when it is currently
     * hidden.
     */
    private void showSearch() {

        if (getActivity() != null && !isSearchShown) {
            searchContainer.animate().translationY(0).setDuration(300);
            isSearchShown = true;
        }
    }

    /**
     * The adapter count includes the header and footer. A podcast with 20 episodes gives a count
     * of 22, so loading starts once the last visible position reaches 19 and more than 2 rows are
     * on screen.
     */
    private void isScrollCompleted() {

        if (currentVisibleItemCount > 2 && contentListView.getLastVisiblePosition() >= contentListView.getAdapter().getCount() - 3 && !isLoading) {

            isLoading = true;
            loadMoreData();
        }
    }

    private void loadMoreData() {

        // The page is advanced before the request so getEpisodes, getNews and getMyFavorites fetch
        // the next page. Downloads and search (also a podcast's shown search results) have no
        // paging here, so the footer is hidden straight away. In that case isLoading stays true
        // until something else clears it.
        page++;
        showFooter();

        if (podcast != null && !searched) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    getEpisodes(podcast, false);
                }
            });

        } else if (isNews) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    getNews(false);
                }
            });

        } else if (isMyFavorites) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    getMyFavorites(false);
                }
            });
        } else {
            hideFooter();
        }
    }

    /**
     * Skips when the view is missing or the fragment is detached. emptyImageResId must be set
     * before the call.
     */
    private void showEmptyImage() {

        if (emptyImageView != null && getActivity() != null) {

            emptyImageView.setVisibility(View.VISIBLE);
            emptyImageView.setImageResource(emptyImageResId);
        }
    }

    /**
     * Uses INVISIBLE, which keeps the image's layout space, while the loaders hide it with GONE
     * before deciding.
     */
    private void hideEmptyImage() {

        if (emptyImageView != null && getActivity() != null) {

            emptyImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ends a load-more: collapses the footer and allows the next scroll-triggered load.
     */
    private void finishLoadMore() {

        hideFooter();
        isLoading = false;
    }

    /**
     * Does nothing, and leaves isInit unchanged, when there is no connection manager. With clear
     * set it shows the spinner, restarts at page 0, leaves search-results mode, empties the
     * adapter and hides the empty image. Results always append to what the adapter holds.
     */
    private void getEpisodes(Podcast podcast, boolean clear) {

        if (connectionManager != null) {

            if (clear) {
                waitProgress.setVisibility(View.VISIBLE);
                page = 0;
                searched = false;

                if (episodesListAdapter != null)
                    episodesListAdapter.clear();

                emptyImageView.setVisibility(View.GONE);
            }

            // Sends the current page and filter. Because loadMoreData increments page before
            // posting, a load-more fetches the next page.
            connectionManager.getEpisodes(page, podcast, mFilter, new GetEpisodesCallback() {
                @Override
                public void onGetEpisodesDone(final List<Episode> episodes) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            waitProgress.setVisibility(View.GONE);

                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);

                            hideFooter();
                            isLoading = false;

                            // Rows are appended in the order received, with no check for episodes
                            // already listed.
                            episodesListAdapter.getEpisodes().addAll(episodes);

                            episodesListAdapter.notifyDataSetChanged();

                            // The image is hidden first, and then shown again only if the list is
                            // still empty, so an old no-internet image does not linger over new
                            // rows.
                            emptyImageView.setVisibility(View.GONE);

                            if (episodesListAdapter.getEpisodes().size() == 0) {

                                emptyImageResId = R.drawable.empty_podcasts;
                                showEmptyImage();

                            } else {

                                hideEmptyImage();
                            }
                        }
                    });
                }

                @Override
                public void onError(String error) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);

                            waitProgress.setVisibility(View.GONE);

                            // The no-internet image is shown only when the failing request was the
                            // first page. A failure while paging keeps the rows already loaded, drops
                            // the footer and steps the page back.
                            if (page == 0) {

                                emptyImageView.setImageResource(R.drawable.no_internet);
                                emptyImageView.setVisibility(View.VISIBLE);
                            } else {
                                // Stepping back lets the next scroll retry the same page. A
                                // failure on page 3 returns page to 2, and loadMoreData raises it
                                // to 3 again.
                                page--;
                            }

                            hideFooter();
                            isLoading = false;
                        }
                    });
                }
            });

            // Set when the request is sent, whatever its outcome, so a later onResume does not
            // reload the podcast list.
            isInit = true;
        }
    }

    /**
     * Always clears the adapter and shows the spinner before sending. The request carries the
     * current page, the stored query and, in podcast mode, the podcast's id, otherwise null.
     */
    private void search() {

        waitProgress.setVisibility(View.VISIBLE);

        if (episodesListAdapter != null)
            episodesListAdapter.clear();

        emptyImageView.setVisibility(View.GONE);

        connectionManager.searchEpisodes(page, searchQuery, (podcast != null) ? podcast.getPodcastId() : null,
                new GetEpisodesCallback() {
            @Override
            public void onGetEpisodesDone(final List<Episode> episodes) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);

                        waitProgress.setVisibility(View.GONE);
                        hideFooter();
                        isLoading = false;

                        episodesListAdapter.getEpisodes().addAll(episodes);

                        episodesListAdapter.notifyDataSetChanged();

                        emptyImageView.setVisibility(View.GONE);

                        // An empty result shows the empty_podcasts image directly, without
                        // changing emptyImageResId.
                        if (episodesListAdapter.getEpisodes().size() == 0) {

                            emptyImageView.setImageResource(R.drawable.empty_podcasts);
                            emptyImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);

                        waitProgress.setVisibility(View.GONE);

                        // Unlike the other loaders, a search error leaves page unchanged.
                        if (page == 0) {

                            emptyImageView.setImageResource(R.drawable.no_internet);
                            emptyImageView.setVisibility(View.VISIBLE);
                        }

                        hideFooter();
                        isLoading = false;
                    }
                });
            }
        });
    }

    /**
     * Follows getEpisodes but sends newsType instead of a filter. A clear neither hides the empty
     * image nor touches searched.
     */
    private void getNews(boolean clear) {

        if (connectionManager != null) {

            if (clear) {
                waitProgress.setVisibility(View.VISIBLE);
                page = 0;

                if (episodesListAdapter != null)
                    episodesListAdapter.clear();
            }

            connectionManager.getNews(page, newsType, new GetEpisodesCallback() {
                @Override
                public void onGetEpisodesDone(final List<Episode> episodes) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            waitProgress.setVisibility(View.GONE);

                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);

                            hideFooter();
                            isLoading = false;

                            episodesListAdapter.getEpisodes().addAll(episodes);

                            episodesListAdapter.notifyDataSetChanged();

                            emptyImageView.setVisibility(View.GONE);

                            if (episodesListAdapter.getEpisodes().size() == 0) {

                                emptyImageResId = R.drawable.empty_podcasts;
                                showEmptyImage();

                            } else {

                                hideEmptyImage();
                            }
                        }
                    });
                }

                @Override
                public void onError(String error) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);

                            waitProgress.setVisibility(View.GONE);

                            if (page == 0) {

                                emptyImageView.setImageResource(R.drawable.no_internet);
                                emptyImageView.setVisibility(View.VISIBLE);
                            } else {
                                page--;
                            }

                            hideFooter();
                            isLoading = false;
                        }
                    });
                }
            });

            isInit = true;
        }
    }

    /**
     * Runs synchronously on the calling thread from the local Episode table, with no paging.
     * Without clear, the query result is appended to whatever is already listed.
     */
    private void getMyDownloads(boolean clear) {

        if (clear) {
            page = 0;

            if (episodesListAdapter != null)
                episodesListAdapter.clear();

            if (waitProgress != null)
                waitProgress.setVisibility(View.VISIBLE);
        }

        // Selects downloaded episodes by their local_url column. The three sorted variants below
        // use the same query.
        List<Episode> episodes = Episode.find(Episode.class, "local_url != ?", "");

        waitProgress.setVisibility(View.GONE);

        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

        hideFooter();
        isLoading = false;

        episodesListAdapter.getEpisodes().addAll(episodes);

        episodesListAdapter.notifyDataSetChanged();

        emptyImageView.setVisibility(View.GONE);

        if (episodesListAdapter.getEpisodes().size() == 0) {

            emptyImageResId = R.drawable.empty_download;
            showEmptyImage();

        } else {

            hideEmptyImage();
        }

        isInit = true;
    }
    /**
     * Same local download set as getMyDownloads, sorted by listens count as a number with the
     * highest first. The comparison fails if any count is null.
     */
    private void getMyDownloadsListen(boolean clear) {


        // The query runs before the clear, so rows come from the table's current state, not from
        // the adapter.
        List<Episode> episodes = Episode.find(Episode.class, "local_url != ?", "");
        if (episodes != null) {

            if (clear) {
                waitProgress.setVisibility(View.VISIBLE);
                page = 0;

                if (episodesListAdapter != null)
                    episodesListAdapter.clear();
            }

            waitProgress.setVisibility(View.GONE);

            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);

            hideFooter();
            isLoading = false;

            // Arguments are parsed in reverse order to sort descending: counts "5", "12" and "0"
            // end up as 12, 5, 0. A count that is not a number makes parseInt throw
            // NumberFormatException.
            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode lhs, Episode rhs) {
                    return Integer.compare(Integer.parseInt(rhs.getListensCount()), Integer.parseInt(lhs.getListensCount()));
                }
            });
            episodesListAdapter.getEpisodes().addAll(episodes);

            episodesListAdapter.notifyDataSetChanged();

            emptyImageView.setVisibility(View.GONE);

            if (episodesListAdapter.getEpisodes().size() == 0) {

                // An empty result here shows the empty_podcasts image, not the empty_download
                // image used by getMyDownloads.
                emptyImageResId = R.drawable.empty_podcasts;
                showEmptyImage();

            } else {

                hideEmptyImage();
            }

            isInit = true;
        }
    }
    /**
     * Local downloads sorted by favorites count as a number with the highest first.
     */
    private void getMyDownloadsFav(boolean clear) {


        List<Episode> episodes = Episode.find(Episode.class, "local_url != ?", "");
        if (episodes != null) {

            if (clear) {
                waitProgress.setVisibility(View.VISIBLE);
                page = 0;

                if (episodesListAdapter != null)
                    episodesListAdapter.clear();
            }

            waitProgress.setVisibility(View.GONE);

            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);

            hideFooter();
            isLoading = false;

            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode lhs, Episode rhs) {
                    // Descending by favorites count parsed as an int: counts "3", "10" and "7"
                    // come out as 10, 7, 3. A non-numeric or null count makes parseInt throw.
                    return Integer.compare(Integer.parseInt(rhs.getFavorites()), Integer.parseInt(lhs.getFavorites()));
                }
            });
            episodesListAdapter.getEpisodes().addAll(episodes);

            episodesListAdapter.notifyDataSetChanged();

            emptyImageView.setVisibility(View.GONE);

            if (episodesListAdapter.getEpisodes().size() == 0) {

                emptyImageResId = R.drawable.empty_podcasts;
                showEmptyImage();

            } else {

                hideEmptyImage();
            }

            isInit = true;
        }
    }
    /**
     * Same local download set, sorted by getDate in the reverse of its compareTo order.
     */
    private void getMyDownloadsDate(boolean clear) {


        List<Episode> episodes = Episode.find(Episode.class, "local_url != ?", "");
        if (episodes != null) {

            if (clear) {
                waitProgress.setVisibility(View.VISIBLE);
                page = 0;

                if (episodesListAdapter != null)
                    episodesListAdapter.clear();
            }

            waitProgress.setVisibility(View.GONE);

            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);

            hideFooter();
            isLoading = false;

            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode lhs, Episode rhs) {
                    // Comparing rhs to lhs reverses the order, and a null date on the receiving
                    // side throws.
                    return rhs.getDate().compareTo(lhs.getDate());
                }
            });
            episodesListAdapter.getEpisodes().addAll(episodes);

            episodesListAdapter.notifyDataSetChanged();

            emptyImageView.setVisibility(View.GONE);

            if (episodesListAdapter.getEpisodes().size() == 0) {

                emptyImageResId = R.drawable.empty_podcasts;
                showEmptyImage();

            } else {

                hideEmptyImage();
            }

            isInit = true;
        }
    }
    /**
     * Same local download set, sorted ascending by getTitle's compareTo. Unlike the other
     * variants, the clear happens before the null check.
     */
    private void getMyDownloadsName(boolean clear) {

        List<Episode> episodes = Episode.find(Episode.class, "local_url != ?", "");

        if (clear) {
            waitProgress.setVisibility(View.VISIBLE);
            page = 0;

            if (episodesListAdapter != null)
                episodesListAdapter.clear();
        }

        if (episodes != null) {

            waitProgress.setVisibility(View.GONE);

            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);

            hideFooter();
            isLoading = false;

            Collections.sort(episodes, new Comparator<Episode>() {
                @Override
                public int compare(Episode lhs, Episode rhs) {
                    return lhs.getTitle().compareTo(rhs.getTitle());
                }
            });
            episodesListAdapter.getEpisodes().addAll(episodes);

            episodesListAdapter.notifyDataSetChanged();

            emptyImageView.setVisibility(View.GONE);

            if (episodesListAdapter.getEpisodes().size() == 0) {

                emptyImageResId = R.drawable.empty_podcasts;
                showEmptyImage();

            } else {

                hideEmptyImage();
            }

            isInit = true;
        }
    }

    /**
     * Server-side paged favorites, sent with the current page and filter. Results and errors are
     * handled as in getEpisodes, but an empty list shows the favorites image.
     */
    private void getMyFavorites(boolean clear) {

        if (connectionManager != null) {

            if (clear) {
                waitProgress.setVisibility(View.VISIBLE);
                page = 0;

                if (episodesListAdapter != null)
                    episodesListAdapter.clear();
            }

            connectionManager.getMyFavorites(page, mFilter, new GetEpisodesCallback() {
                @Override
                public void onGetEpisodesDone(final List<Episode> episodes) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            waitProgress.setVisibility(View.GONE);

                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);

                            hideFooter();
                            isLoading = false;

                            episodesListAdapter.getEpisodes().addAll(episodes);

                            episodesListAdapter.notifyDataSetChanged();

                            emptyImageView.setVisibility(View.GONE);

                            if (episodesListAdapter.getEpisodes().size() == 0) {

                                emptyImageResId = R.drawable.empty_favorite;
                                showEmptyImage();

                            } else {

                                hideEmptyImage();
                            }
                        }
                    });
                }

                @Override
                public void onError(String error) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);

                            waitProgress.setVisibility(View.GONE);

                            if (page == 0) {

                                emptyImageView.setImageResource(R.drawable.no_internet);
                                emptyImageView.setVisibility(View.VISIBLE);
                            } else {
                                page--;
                            }

                            hideFooter();
                            isLoading = false;
                        }
                    });
                }
            });

            isInit = true;
        }
    }

    /**
     * Store events arrive on the bus. Every event first stops both spinners and ends any
     * load-more, then the type picks the follow-up. Types other than the three handled cases get
     * only that reset.
     */
    @Subscribe
    @Override
    public void onViewChangeEvent(Event event) {

        if (waitProgress != null)
            waitProgress.setVisibility(View.GONE);

        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

        finishLoadMore();

        switch (event.getType()) {
            case "episodes_updated":
                updateEpisodes();
                break;

            case "error":
                Log.e("Ramzy", "EpisodesFragment - ERROR");
                // The error payload is read from the event data under "error" and cast to String.
                showError((String) event.getData().get("error"));
                break;

            case "no_changes":

                // Same empty-image choice as refreshList: downloads, then favorites, then the
                // default.
                if (episodesListAdapter.getEpisodes().size() == 0) {
                    if (isMyDownloads) {
                        emptyImageResId = R.drawable.empty_download;
                    } else if (isMyFavorites) {
                        emptyImageResId = R.drawable.empty_favorite;
                    } else {
                        emptyImageResId = R.drawable.empty_podcasts;
                    }
                    showEmptyImage();
                } else {
                    hideEmptyImage();
                }
                break;
        }
    }

    /**
     * Replaces the adapter's rows with the store's full list, unlike the network loaders, which
     * append. It returns early when detached and builds an adapter if none exists.
     */
    private void updateEpisodes() {
        Log.d("updateEpisodes", "yes");
        if (getActivity() == null) return;

        if (episodesListAdapter == null) {
            episodesListAdapter = new EpisodesListAdapter(getActivity(), new
                    ArrayList<Episode>(), this, isMyDownloads, isMyFavorites, (podcast != null)? podcast.getDownloadable() : "0");
        }

        episodesListAdapter.getEpisodes().clear();
        // mStore comes from BaseFragment and is cast to EpisodesStore, the type getFragmentStore
        // creates.
        episodesListAdapter.getEpisodes().addAll(((EpisodesStore) mStore).getEpisodes());
        episodesListAdapter.notifyDataSetChanged();

        if (episodesListAdapter.getEpisodes().size() == 0) {

            if (isMyDownloads) {
                emptyImageResId = R.drawable.empty_download;
            } else if (isMyFavorites) {
                emptyImageResId = R.drawable.empty_favorite;
            } else {
                emptyImageResId = R.drawable.empty_podcasts;
            }

            showEmptyImage();

        } else {

            hideEmptyImage();
        }
    }

    /**
     * The items are cached so onResume can apply the same visibility again. Filter shows for
     * favorites, downloads or a podcast; share and info show only for a podcast.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        filterMenuItem = menu.findItem(R.id.menuFilter);
        shareMenuItem = menu.findItem(R.id.menuShare);
        infoItem = menu.findItem(R.id.menuInfo);
        if (filterMenuItem != null) {

            if (!isMyFavorites && podcast == null && !isMyDownloads) {

                filterMenuItem.setVisible(false);

            } else {
                filterMenuItem.setVisible(true);
            }
        }

        if (shareMenuItem != null) {
            if (podcast != null) {
                shareMenuItem.setVisible(true);
            } else {
                shareMenuItem.setVisible(false);
            }
        }

        if (infoItem != null){
            if (podcast != null) {
                infoItem.setVisible(true);
            } else {
                infoItem.setVisible(false);
            }
        }
    }

    /**
     * Created lazily on first call and reused afterwards, using the application context and this
     * fragment's bus id. It returns null while detached.
     */
    @Override
    protected Store getFragmentStore() {

        if (getActivity() == null) return null;

        if (store == null) {

            store = new EpisodesStore(getActivity().getApplicationContext(), getBusId());
        }

        return store;
    }

    /**
     * Built lazily and reused like the store; null while detached.
     */
    @Override
    protected ActionsCreator getFragmentActionCreator() {

        if (getActivity() == null) return null;

        if (actionsCreator == null) {

            actionsCreator = new EpisodesActionsCreator(getActivity().getApplicationContext(), getBusId());
        }

        return actionsCreator;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.episodes_menu, menu);
    }

    /**
     * Every branch ends by returning true, so this fragment consumes every selected item,
     * including ids it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Each sort button sets mFilter and page 0, then reloads. Favorites send the filter to the
        // server, downloads sort locally with the matching getMyDownloads variant, and any other
        // mode reloads the podcast's episodes with the filter.
        if (id == R.id.menuFilter) {

            OptionsDialog optionsDialog = new OptionsDialog(getActivity(), getString(R.string.filter));
            optionsDialog.addButton(getString(R.string.by_date), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    page = 0;
                    mFilter = Filter.EPISODE_DATE;

                    if (isMyFavorites) {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                getMyFavorites(true);
                            }
                        });
                    } else if (isMyDownloads) {

                        // This branch runs the downloads sort directly, while the other three
                        // buttons post it to the handler.
                        waitProgress.setVisibility(View.VISIBLE);
                        getMyDownloadsDate(true);
                    }
                    else {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                getEpisodes(podcast, true);
                            }
                        });
                    }
                }
            });

            optionsDialog.addButton(getString(R.string.by_name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    page = 0;
                    mFilter = Filter.EPISODE_NAME;

                    if (isMyFavorites) {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                getMyFavorites(true);
                            }
                        });

                    } else if (isMyDownloads) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                waitProgress.setVisibility(View.VISIBLE);
                                getMyDownloadsName(true);
                            }
                        });
                    } else {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                getEpisodes(podcast, true);
                            }
                        });
                    }
                }
            });

            optionsDialog.addButton(getString(R.string.most_listened), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    page = 0;
                    mFilter = Filter.EPISODE_LISTENERS;

                    if (isMyFavorites) {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                getMyFavorites(true);
                            }
                        });
                    } else if (isMyDownloads) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                waitProgress.setVisibility(View.VISIBLE);
                                getMyDownloadsListen(true);
                            }
                        });
                    }
                    else {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                getEpisodes(podcast, true);
                            }
                        });
                    }
                }
            });

            optionsDialog.addButton(getString(R.string.by_favorites_count), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    page = 0;
                    mFilter = Filter.EPISODE_FAVORITES;

                    if (isMyFavorites) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                getMyFavorites(true);
                            }
                        });
                    } else if (isMyDownloads) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                waitProgress.setVisibility(View.VISIBLE);
                                getMyDownloadsFav(true);
                            }
                        });
                    }
                    else {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                getEpisodes(podcast, true);
                            }
                        });
                    }
                }
            });

            // Cancel has an empty listener and changes nothing.
            optionsDialog.addButtonRedText(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            optionsDialog.show();
        } else if (id == R.id.menuShare) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is the podcast name, a line break and a link built from the podcast
            // id.
            sendIntent.putExtra(Intent.EXTRA_TEXT, podcast.getPodcastName() +"\n\r"+ "http://podcasts.example/r/podcast.php/podcastid=" + podcast.getPodcastId());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }else if (id == R.id.menuSearch){

            // Search from the menu opens a separate SearchFragment rather than this fragment's
            // inline search bar.
            SearchFragment searchFragment = new SearchFragment();
            searchFragment.setTitle(getString(R.string.search));
            startFragment(searchFragment);
        }else if (id == R.id.menuInfo) {

            // Info passes the podcast's id, its name and MyPodcasts to the info screen as
            // arguments.
            if (podcast != null) {

                PodcastInfoFragment podcastInfoFragment = new PodcastInfoFragment();
                podcastInfoFragment.setTitle(podcast.getPodcastName());
                Bundle bundle = new Bundle();
                bundle.putString("podcastId", podcast.getPodcastId());
                bundle.putString("podcastName", podcast.getPodcastName());
                bundle.putInt("MyPodcasts", MyPodcasts);
                podcastInfoFragment.setArguments(bundle);

                startFragment(podcastInfoFragment);
            }
        }

        return true;
    }

    /**
     * Sends a listen flag for the tapped episode, then starts PlayService with the whole current
     * list and the tapped index, and records what is playing in preferences.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (getActivity() == null) return;


        int playingPosition;
        String episodeId;
        // With a podcast shown, the spacer header takes list position 0
        if (podcast != null) {

            // The spacer header occupies position 0 in podcast mode: a tap on the first episode
            // arrives as position 1 and maps to index 0.
            playingPosition = position - 1;
            episodeId = episodesListAdapter.getEpisodes().get(playingPosition).getEpisodeId();
        } else {
            playingPosition = position;
            episodeId = episodesListAdapter.getEpisodes().get(playingPosition).getEpisodeId();
        }

        ConnectionManagerProvider.getNewConnectionManager(getActivity().getApplicationContext())
                .sendListenFlag(episodeId);

        Intent startSound = new Intent(getActivity().getApplicationContext(), PlayService.class);

        startSound.setAction("com.taltalin.esm3ly.ACTION_PLAY_NEW_LIST");
        // The raw cast requires getEpisodes to return an ArrayList, since the service receives it
        // as a parcelable array list.
        startSound.putParcelableArrayListExtra("newListOfEpisodes", (ArrayList) episodesListAdapter.getEpisodes());
        startSound.putExtra("playingPosition", playingPosition);

        getActivity().startService(startSound);

        // Podcast mode saves the podcast id and index. Other modes save "0" and -1 and keep the
        // episode id instead.
        if (podcast != null) {
            AppPreferences.saveString(getActivity().getApplicationContext(), "lastPlayedPodcastId", podcast.getPodcastId());
            AppPreferences.saveInt(getActivity().getApplicationContext(), "playingPosition", playingPosition);
        } else {

            AppPreferences.saveString(getActivity().getApplicationContext(), "lastPlayedPodcastId", "0");
            AppPreferences.saveInt(getActivity().getApplicationContext(), "playingPosition", -1);
            AppPreferences.saveString(getActivity().getApplicationContext(), "lastPlayedEpisodeId", episodeId);
        }
    }

    /**
     * Saves only the list's scroll state under "listData"; the rows are not saved and come back
     * through the loaders.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (contentListView != null) {

            outState.putParcelable("listData", contentListView.onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restores the scroll state under the same "listData" key once the list view exists.
        if (savedInstanceState != null && contentListView != null) {

            contentListView.onRestoreInstanceState(savedInstanceState.getParcelable("listData"));
        }
    }

    /**
     * After the base class handles the error, the no-internet image appears only when the list
     * holds no rows, so loaded rows stay visible.
     */
    @Override
    protected void showError(String errorType) {
        super.showError(errorType);

        if (episodesListAdapter.getEpisodes().size() == 0) {
            emptyImageResId = R.drawable.no_internet;
            showEmptyImage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The menu items are null until the first onPrepareOptionsMenu, so these checks do nothing
        // on the first resume.
        if (filterMenuItem != null) {

            if (!isMyFavorites && podcast == null && !isMyDownloads) {

                filterMenuItem.setVisible(false);

            } else {
                filterMenuItem.setVisible(true);
            }
        }

        if (shareMenuItem != null) {
            if (podcast != null) {
                shareMenuItem.setVisible(true);
            } else {
                shareMenuItem.setVisible(false);
            }
        }

        if (infoItem != null){
            if (podcast != null) {
                infoItem.setVisible(true);
            } else {
                infoItem.setVisible(false);
            }
        }

        // Downloads, favorites, search and news reload on every resume; a podcast list reloads
        // only before its first load or after a search is closed.
        if (!isInit || isMyDownloads || isMyFavorites || isSearch || isNews) {

            if (podcast != null) {

                // The container is about to become visible without any translation, so the flag is
                // set to match and hideSearch can animate it away.
                isSearchShown = true;

                if (searchContainer != null)
                    searchContainer.setVisibility(View.VISIBLE);

                Log.e("heel","hhh");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        getEpisodes(podcast, true);
                    }
                });

            } else if (isMyDownloads) {

                setTitle(getString(R.string.my_downloads));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        getMyDownloads(true);
                    }
                });

            } else if (isMyFavorites) {

                setTitle(getString(R.string.my_favorites));

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        getMyFavorites(true);
                    }
                });

            } else if (isSearch) {

                setTitle(getString(R.string.search));

                // Search mode fetches nothing here. It only stops the spinner and shows the
                // current emptyImageResId when no results are listed.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        waitProgress.setVisibility(View.GONE);

                        if (episodesListAdapter.getEpisodes().size() == 0) {

                            showEmptyImage();

                        } else {

                            hideEmptyImage();
                        }
                    }
                });
            } else if (isNews) {

                setTitle(getString(R.string.esm3ly_news));

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        getNews(true);
                    }
                });

            }
        }
    }

    /**
     * Collapses the footer's first child to height 0 instead of removing the footer, so list
     * positions and adapter counts stay the same.
     */
    protected void hideFooter() {

        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);

        if (loadMoreProgress != null)
            loadMoreProgress.getChildAt(0).setLayoutParams(footerParams);
    }

    /**
     * Expands the footer's child to footerHeight so the load-more spinner shows below the last
     * row.
     */
    protected void showFooter() {

        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);

        if (loadMoreProgress != null)
            loadMoreProgress.getChildAt(0).setLayoutParams(footerParams);
    }

    /**
     * Starts a new search from page 0 with the given query. The search is posted to the handler,
     * so it runs after the current callback returns.
     */
    public void setSearchQuery(String query) {

        page = 0;
        searchQuery = query;

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                search();
            }
        });
    }
}
