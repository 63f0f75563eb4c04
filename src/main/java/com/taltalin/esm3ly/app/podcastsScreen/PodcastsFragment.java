/*
 * Lists podcasts in one of three modes picked from the fragment arguments: a category (categoryId
 * set), the my-podcasts list (isMyPodcasts) or search results (isSearch). Rows come from
 * ConnectionManager requests whose callbacks post to a main-looper Handler, append the page to
 * PodcastsListAdapter and settle the wait spinner, the pull-to-refresh spinner, the load-more
 * footer and the empty-state image. Scrolling near the end asks for the next page, while
 * pull-to-refresh, the filter dialog and a submitted search start a fresh list through
 * startNewList, whose listLoad counter lets every callback drop replies meant for an older list.
 * Store events from the Otto subscription can also replace the whole list with PodcastsStore
 * contents. Tapping a row opens EpisodesFragment for that podcast.
 */
package com.taltalin.esm3ly.app.podcastsScreen;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.episodesScreen.EpisodesFragment;
import com.taltalin.esm3ly.app.episodesScreen.ListUpdater;
import com.taltalin.esm3ly.core.callbacks.GetPodcastsCallback;
import com.taltalin.esm3ly.core.callbacks.OpenFragmentInterface;
import com.taltalin.esm3ly.core.dialogs.OptionsDialog;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the row-click listener of its own list and is handed to PodcastsListAdapter as the
 * OpenFragmentInterface, so fragments the adapter asks to open go through openFragment to
 * startFragment.
 */
public class PodcastsFragment extends BaseFragment implements AdapterView.OnItemClickListener, OpenFragmentInterface, ListUpdater {
    private ListView contentListView;
    private PodcastsStore store;
    private PodcastsActionsCreator actionsCreator;
    private PodcastsListAdapter podcastsListAdapter;
    private ConnectionManager connectionManager;
    private ProgressBar waitProgress;
    private MenuItem searchItem, filterMenuItem;
    /**
     * Becomes true once getPodcasts or getMyPodcasts sends a request, not when one succeeds. While
     * it is false, setUpViews reads the arguments and onResume starts the first load.
     */
    private boolean isInit;
    private String categoryId;
    private LinearLayout loadMoreProgress;
    /**
     * Footer row height in pixels while more rows load, worked out from 30dp in setUpViews;
     * hideFooter sets it to 0 instead.
     */
    private int footerHeight;
    /**
     * Number of visible rows from the last onScroll call, footer included; isScrollCompleted needs
     * more than 2 before it loads more.
     */
    private int currentVisibleItemCount;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean isMyPodcasts;
    private ImageView emptyImageView;
    /**
     * Sort order sent with category and my-podcasts requests; null means the default order. Search
     * requests don't send it.
     */
    private Filter mFilter;
    private boolean isSearch;
    /**
     * Set by setSearchQuery and cleared only by a getPodcasts call with clear true. While it is
     * non-null, loadMoreData pages the search instead of the category.
     */
    private String searchQuery;
    private Handler mHandler;
    /**
     * Image shown by showEmptyImage, so callers set it first: empty_podcasts for an empty result,
     * no_internet after an error.
     */
    private int emptyImageResId = R.drawable.empty_podcasts;
    /**
     * Zero-based page index sent with every request. A refresh, a new filter or a new search
     * resets it to 0, and loadMoreData adds 1 before asking for the next page. A page that fails
     * takes it back by 1, so the next scroll asks for that page again.
     */
    private int page = 0;
    /**
     * Counts the loads that empty the list. A reply to a load sent before the latest of these is
     * dropped, so rows of an older filter or query never join the new list.
     */
    private int listLoad;
    /**
     * Set true by isScrollCompleted before a page is asked for and set false by every reply, error
     * or store event, so a second page request can't start while one is pending.
     */
    private boolean isLoading = false;

    /**
     * Runs each time the view is built. Request results are applied to views only through
     * mHandler, which is set up here before any request can be sent.
     */
    @Override
    protected void setUpViews(View view) {

        Fabric.with(getActivity(), new Crashlytics());
        connectionManager = ConnectionManagerProvider.getNewConnectionManager(getActivity());
        mHandler = new Handler(Looper.getMainLooper());

        // Once a first load has gone out, a rebuilt view keeps the mode, category and search state
        // already held in the fields instead of reading the arguments again.
        if (!isInit) {
            categoryId = getArguments().getString("categoryId");
            isMyPodcasts = getArguments().getBoolean("isMyPodcasts", false);
            isSearch     = getArguments().getBoolean("isSearch", false);
            if(isSearch)
                setHasOptionsMenu(false);
        }
        if (getTitle() == null)
            setTitle(getString(R.string.podcasts));

        waitProgress = (ProgressBar) view.findViewById(R.id.waitProgress);
        emptyImageView = (ImageView) view.findViewById(R.id.emptyImageView);
        // The spinner stays up until the first reply or store event hides it.
        waitProgress.setVisibility(View.VISIBLE);

        if (waitProgress.getIndeterminateDrawable() != null)
            waitProgress.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        contentListView = (ListView) view.findViewById(R.id.contentListView);
        loadMoreProgress = Utils.getListLoadMoreView(getActivity().getApplicationContext());


        // The footer is added once, before the adapter, and stays in the list; showing or hiding
        // it only changes its inner view's height, so getCount of the list's adapter always counts
        // one row more than the podcasts.
        footerHeight = (int) Utils.convertDpToPixel(30, getActivity().getApplicationContext());
        hideFooter();
        contentListView.addFooterView(loadMoreProgress);
        contentListView.setOnItemClickListener(this);

        // Starts with an empty list; rows arrive only from request replies or store events.
        podcastsListAdapter = new PodcastsListAdapter(getActivity(), new ArrayList<Podcast>(), (PodcastsActionsCreator) mActionsCreator, isMyPodcasts, this);
        contentListView.setAdapter(podcastsListAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        contentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Each change of scroll state checks whether the list is near its end.
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;

                // pull-to-refresh is only allowed while the list is scrolled to the very top
                int topOffset = (contentListView != null && contentListView.getChildCount() != 0) ? contentListView.getChildAt(0).getTop() : 0;
                // A row scrolled partly off the top has a negative top offset, so for example a
                // first row at top -12 disables refresh even though firstVisibleItem is 0.
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topOffset >= 0);
            }
        });

        // Only the first matching mode is reloaded, in the order category, my podcasts, search, so
        // a search opened with a category refreshes the category. The call is posted so it runs
        // after the refresh callback returns.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        page = 0;
                        if (categoryId != null)
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getPodcasts(categoryId, true);
                                }
                            });
                        else if (isMyPodcasts)
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getMyPodcasts(true);
                                }
                            });
                        else if (isSearch)
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    search(true);
                                }
                            });

                    }
                }
        );
    }

    /**
     * Worked case: with 20 podcasts the list adapter counts 21 rows including the footer, so
     * scrolling until position 18 is the last one visible loads the next page. A list showing 2
     * rows or fewer never pages, which keeps an empty list with only its footer from looping.
     */
    private void isScrollCompleted() {
        if ((currentVisibleItemCount > 2) && (contentListView.getLastVisiblePosition() >= contentListView.getAdapter().getCount() - 3) && !isLoading) {
            isLoading = true;
            loadMoreData();
        }
    }

    /**
     * Adds 1 to page before the request goes out, so the request asks for the page after the one
     * already shown. The call is posted to the main handler so it runs after the current scroll
     * callback has returned. While search results are listed, the next page of the search is
     * asked for.
     */
    private void loadMoreData() {
        page = page + 1;

        showFooter();
        // A query typed into a category list sets searchQuery, so paging follows the search even
        // though isSearch is false.
        if (isSearch || searchQuery != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    search(false);
                }
            });
        else if (categoryId != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getPodcasts(categoryId, false);
                }
            });
        else if (isMyPodcasts)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getMyPodcasts(false);
                }
            });
    }

    /**
     * Used when a store event ends loading: hides the footer and lets the next scroll ask for a
     * page.
     */
    private void finishLoadMore() {
        hideFooter();
        isLoading = false;
    }

    /**
     * Does nothing when the view isn't set up or the fragment has no activity.
     */
    private void showEmptyImage() {
        if (emptyImageView != null && getActivity() != null) {
            emptyImageView.setVisibility(View.VISIBLE);
            emptyImageView.setImageResource(emptyImageResId);
        }
    }

    /**
     * INVISIBLE keeps the image's space in the layout, while the reply handlers use GONE.
     */
    private void hideEmptyImage() {
        if (emptyImageView != null && getActivity() != null)
            emptyImageView.setVisibility(View.INVISIBLE);

    }

    /**
     * Asks for one page of a category, using the current filter. When clear is true, the page goes
     * back to 0 and the list is emptied first, so the result replaces the list instead of being
     * added to it, and a search shown before is ended. Both callbacks post their work to the main
     * looper before touching views.
     */
    private void getPodcasts(final String categoryId, final boolean clear) {
        if (connectionManager != null) {
            if (clear) {
                startNewList();
                searchQuery = null;
            }
            // Read after startNewList has increased listLoad, so this request's own reply still
            // matches; any later clear raises listLoad and makes this reply stale.
            final int load = listLoad;

            connectionManager.getPodcasts(page, categoryId, mFilter, new GetPodcastsCallback() {
                @Override
                public void onGetPodcastsDone(final List<Podcast> podcasts) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load != listLoad)
                                return;
                            waitProgress.setVisibility(View.GONE);
                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);
                            hideFooter();
                            isLoading = false;
                            // Replies are appended, so after a clear the list holds only this
                            // page, and without one the page goes after the rows already shown.
                            podcastsListAdapter.getPodcasts().addAll(podcasts);
                            podcastsListAdapter.notifyDataSetChanged();
                            // Hidden first, then shown again with empty_podcasts only when the
                            // whole list is still empty after the append.
                            emptyImageView.setVisibility(View.GONE);
                            if (podcastsListAdapter.getPodcasts().size() == 0) {
                                emptyImageResId = R.drawable.empty_podcasts;
                                showEmptyImage();
                            } else
                                hideEmptyImage();
                        }
                    });
                }

                @Override
                public void onError(final String error) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load != listLoad)
                                return;
                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);
                            waitProgress.setVisibility(View.GONE);
                            // A failed first page leaves the list empty and shows the no_internet
                            // image; a failed later page keeps the rows already shown.
                            if (page == 0) {
                                emptyImageView.setImageResource(R.drawable.no_internet);
                                emptyImageView.setVisibility(View.VISIBLE);
                            } else
                                page = page - 1;
                            hideFooter();
                            isLoading = false;
                        }
                    });
                }
            });

            // Set when the request is sent, so a category list that failed its first load is not
            // loaded again by onResume; only refresh or a filter retries it.
            isInit = true;
        }
    }
    /**
     * Runs the current searchQuery against the current page and categoryId. When clear is true,
     * the page goes back to 0 and the list is emptied first, so a new search shows a fresh result
     * set; otherwise the page is added after the rows already shown.
     */
    private void search(final boolean clear){
        if (clear) {
            startNewList();
        }
        final int load = listLoad;
        // Hidden while the search runs, so an earlier empty or error image doesn't stay over the
        // new results.
        emptyImageView.setVisibility(View.GONE);

        // Sends the categoryId too, which is null unless the fragment was opened for a category.
        connectionManager.searchPodcasts(page, searchQuery, categoryId, new GetPodcastsCallback() {
            @Override
            public void onGetPodcastsDone(final List<Podcast> podcasts) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load != listLoad)
                            return;
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                        waitProgress.setVisibility(View.GONE);
                        hideFooter();
                        isLoading = false;
                        podcastsListAdapter.getPodcasts().addAll(podcasts);
                        podcastsListAdapter.notifyDataSetChanged();
                        Log.e("size", podcasts.size() + " // " + categoryId);
                        emptyImageView.setVisibility(View.GONE);
                        // Unlike the category and my-podcasts replies, sets the image directly and
                        // leaves emptyImageResId unchanged.
                        if (podcastsListAdapter.getPodcasts().size() == 0) {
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
                        if (load != listLoad)
                            return;
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                        waitProgress.setVisibility(View.GONE);
                        if (page == 0) {
                            emptyImageView.setImageResource(R.drawable.no_internet);
                            emptyImageView.setVisibility(View.VISIBLE);
                        } else
                            page = page - 1;
                        hideFooter();
                        isLoading = false;
                    }
                });
            }
        });
    }
    /**
     * Shows the wait spinner, goes back to the first page and empties the list, and counts a new
     * load, so replies to loads started before it are dropped.
     */
    private void startNewList() {
        waitProgress.setVisibility(View.VISIBLE);
        page = 0;
        if (podcastsListAdapter != null)
            podcastsListAdapter.clear();
        // Raised after the adapter is cleared, so every callback that captured an older value
        // drops its reply.
        listLoad++;
    }
    /**
     * Same flow as getPodcasts but asks connectionManager.getMyPodcasts with the current page and
     * filter. It doesn't touch searchQuery, and it also sets isInit only when a connection manager
     * exists.
     */
    private void getMyPodcasts(final boolean clear) {
        if (connectionManager != null) {
            if (clear) {
                startNewList();
            }
            // Captured after any clear so this reply counts as current; see listLoad.
            final int load = listLoad;
            connectionManager.getMyPodcasts(page, mFilter, new GetPodcastsCallback() {
                @Override
                public void onGetPodcastsDone(final List<Podcast> podcasts) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load != listLoad)
                                return;
                            waitProgress.setVisibility(View.GONE);
                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);
                            hideFooter();
                            isLoading = false;
                            podcastsListAdapter.getPodcasts().addAll(podcasts);
                            podcastsListAdapter.notifyDataSetChanged();
                            emptyImageView.setVisibility(View.GONE);
                            if (podcastsListAdapter.getPodcasts().size() == 0) {
                                emptyImageResId = R.drawable.empty_podcasts;
                                showEmptyImage();
                            }
                            else
                                hideEmptyImage();
                        }
                    });
                }

                @Override
                public void onError(final String error) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load != listLoad)
                                return;
                            if (swipeRefreshLayout != null)
                                swipeRefreshLayout.setRefreshing(false);
                            waitProgress.setVisibility(View.GONE);
                            if (page == 0) {
                                emptyImageView.setImageResource(R.drawable.no_internet);
                                emptyImageView.setVisibility(View.VISIBLE);
                            } else
                                page = page - 1;
                            hideFooter();
                            isLoading = false;
                        }
                    });
                }
            });

            isInit = true;
        }
    }

    @Override
    protected int getFragmentResourceId() {
        return R.layout.layout_list_items;
    }

    @Override
    public String getOwnTag() {
        return "podcasts";
    }

    /**
     * Receives store events through the Otto bus. Every event first stops the wait spinner, the
     * refresh spinner and the footer, whatever its type, and types not listed here only do that.
     * These events don't check listLoad.
     */
    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {
        if (waitProgress != null)
            waitProgress.setVisibility(View.GONE);

        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

        finishLoadMore();
        switch (event.getType()) {
            case "podcasts_updated":
                updatePodcasts();
                break;

            case "error":
                showError((String) event.getData().get("error"));
                break;
            // The store found nothing new: the empty image is shown only when the list holds no
            // rows.
            case "no_changes":
                if (podcastsListAdapter == null || podcastsListAdapter.getPodcasts().size() == 0) {
                    emptyImageResId = R.drawable.empty_podcasts;
                    showEmptyImage();
                } else
                    hideEmptyImage();
                break;

        }
    }

    /**
     * Replaces every row with the store's list, while request replies append. An empty store list
     * shows empty_podcasts.
     */
    private void updatePodcasts() {
        if (getActivity() != null) {
            if (podcastsListAdapter == null)
                podcastsListAdapter = new PodcastsListAdapter(getActivity(), new ArrayList<Podcast>(), (PodcastsActionsCreator) mActionsCreator, isMyPodcasts, this);

            podcastsListAdapter.getPodcasts().clear();
            podcastsListAdapter.getPodcasts().addAll(((PodcastsStore) mStore).getPodcasts());
            podcastsListAdapter.notifyDataSetChanged();

            if (podcastsListAdapter.getPodcasts().size() == 0) {
                emptyImageResId = R.drawable.empty_podcasts;
                showEmptyImage();
            } else
                hideEmptyImage();

        }

    }


    /**
     * Built once per fragment and then reused; returns null while the fragment has no activity.
     */
    @Override
    protected Store getFragmentStore() {
        if (getActivity() == null)
            return null;
        if (store == null)
            store = new PodcastsStore(getActivity().getApplicationContext(), getBusId());
        return store;
    }

    /**
     * Built lazily like the store, with the same bus id, so actions and store events share one
     * bus.
     */
    @Override
    protected ActionsCreator getFragmentActionCreator() {
        if (getActivity() == null)
            return null;
        if (actionsCreator == null)
            actionsCreator = new PodcastsActionsCreator(getActivity().getApplicationContext(), getBusId());
        return actionsCreator;

    }

    /**
     * Styles the action-bar SearchView and routes a submitted query to setSearchQuery. Search mode
     * turns off the options menu in setUpViews, so this runs for category and my-podcasts lists.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {

            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {

                // The magnifier icon is looked up both by the framework id and by the app-compat
                // id, and hidden wherever it is found.
                int searchImgId = searchView.getResources().getIdentifier("android:id/search_mag_icon", null, null);
                ImageView searchImage = (ImageView) searchView.findViewById(searchImgId);
                if (searchImage != null)
                    searchImage.setVisibility(View.GONE);

                ImageView searchClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
                EditText searchEdit = (EditText) searchView.findViewById(R.id.search_src_text);
                ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);

                if (searchIcon != null) {
                    Log.e("sss", "sss");
                    searchIcon.setVisibility(View.GONE);
                }

                if (searchEdit != null)
                    searchEdit.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorPrimary));

                if (searchClose != null)
                    searchClose.setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

                // In search mode the field opens already expanded.
                if(isSearch)
                    searchView.setIconified(false);

                ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
                if (searchButton != null)
                    searchButton.setImageResource(R.drawable.ic_action_search);

                Utils.changeTextTypeFace(searchView);

                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

                searchView.setQueryHint(getString(R.string.search));

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        setSearchQuery(query);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Opens a filter dialog for the filter item. Each choice sets page to 0 and mFilter, then
     * reloads the my-podcasts list or the category with clear true, so the result replaces the
     * list. The method returns true for every item, including ones that aren't the filter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuFilter) {
            OptionsDialog optionsDialog = new OptionsDialog(getActivity(), getString(R.string.filter));
            // Default order: mFilter null. This button calls getPodcasts at once instead of
            // posting it like the others.
            optionsDialog.addButton(getString(R.string.default_), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page = 0;
                    mFilter = null;
                    if (isMyPodcasts)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getMyPodcasts(true);
                            }
                        });
                    else
                        getPodcasts(categoryId, true);
                }
            });

            optionsDialog.addButton(getString(R.string.by_name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page = 0;
                    mFilter = Filter.PODCAST_NAME;
                    if (isMyPodcasts)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getMyPodcasts(true);
                            }
                        });

                    else
                    {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getPodcasts(categoryId, true);
                            }
                        });
                    }
                }
            });


            optionsDialog.addButton(getString(R.string.by_subscribers), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page = 0;
                    mFilter = Filter.PODCAST_SUBSCRIBES;
                    if (isMyPodcasts)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getMyPodcasts(true);
                            }
                        });

                    else
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getPodcasts(categoryId, true);
                            }
                        });
                }
            });

            optionsDialog.addButton(getString(R.string.by_episodes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page = 0;
                    mFilter = Filter.PODCAST_EPISODES;
                    if (isMyPodcasts)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getMyPodcasts(true);
                            }
                        });

                    else
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getPodcasts(categoryId, true);
                            }
                        });
                }
            });

            optionsDialog.addButton(getString(R.string.by_date), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page = 0;
                    mFilter = Filter.PODCAST_DATE;
                    if (isMyPodcasts)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getMyPodcasts(true);
                            }
                        });

                    else
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getPodcasts(categoryId, true);
                            }
                        });
                }
            });
            // Cancel leaves the filter and the list as they are.
            optionsDialog.addButtonRedText(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            optionsDialog.show();

        }
        return true;
    }

    @Override
    public void requestPermission(String[] INITIAL_PERMS) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's podcast list directly. The list has no header views,
        // so data rows start at 0; the loading footer comes after the last podcast and opens nothing.
        if (position >= podcastsListAdapter.getPodcasts().size())
            return;
        Podcast podcast = podcastsListAdapter.getPodcasts().get(position);
        EpisodesFragment fragment = new EpisodesFragment();
        fragment.setTitle(podcast.getPodcastName());
        Bundle bundle = new Bundle();
        bundle.putParcelable("podcast", podcast);
        // Passes the podcast's getIsSubscribed value under the key "MyPodcasts".
        bundle.putInt("MyPodcasts",podcast.getIsSubscribed());
        fragment.setArguments(bundle);
        startFragment(fragment);
    }


    /**
     * Only the list view's own state, such as scroll position, is saved under "listData"; the rows
     * themselves are loaded again by requests.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (contentListView != null)
            outState.putParcelable("listData", contentListView.onSaveInstanceState());
    }

    /**
     * Restores the saved list view state once the view exists; a null bundle means a fresh start
     * and nothing is restored.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && contentListView != null)
            contentListView.onRestoreInstanceState(savedInstanceState.getParcelable("listData"));
    }

    /**
     * After the base class shows the error, an empty list switches its empty image to no_internet;
     * rows already shown stay visible.
     */
    @Override
    protected void showError(String error) {
        super.showError(error);
        if (podcastsListAdapter.getPodcasts().size() == 0)
        {
            emptyImageResId = R.drawable.no_internet;
            showEmptyImage();
        }
    }

    /**
     * The ListUpdater calls do nothing here, so updates reach this list only through requests and
     * store events.
     */
    @Override
    public void updateList() {
    }

    @Override
    public void refreshList() {
    }

    /**
     * Sets menu item visibility with the same rules as onPrepareOptionsMenu, then loads the list:
     * only the first time for a category, but on every resume for my podcasts and search.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (searchItem != null) {
            if (categoryId != null)
                searchItem.setVisible(true);
            else
                searchItem.setVisible(false);
        }

        if (filterMenuItem != null) {
            if (categoryId == null && !isMyPodcasts)
                filterMenuItem.setVisible(false);
            else
                filterMenuItem.setVisible(true);
        }
        if (!isInit || isMyPodcasts||isSearch) {
            // Category first, then my podcasts, then search, so a search opened with a category
            // loads the category. The category load is posted twice, so it runs two main-loop
            // turns after onResume.
            if (categoryId != null)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("search","search");
                                getPodcasts(categoryId, true);
                            }
                        });

                    }
                });
            else if (isMyPodcasts) {
                setTitle(getString(R.string.my_podcasts));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getMyPodcasts(true);
                    }
                });
            }
            else if(isSearch){
                setTitle(getString(R.string.search));
                Log.e("search///","search");

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("search/","search");
                        search(true);
                    }
                });
            }
        }
    }

    /**
     * Collapses the footer's first child to height 0; the footer row itself stays attached to the
     * list.
     */
    protected void hideFooter() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        if (loadMoreProgress != null)
            loadMoreProgress.getChildAt(0).setLayoutParams(params);
    }

    // Method show footer view
    protected void showFooter() {
        // Gives the footer's first child footerHeight, 30dp in pixels, so the loading view shows
        // below the last row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
        if (loadMoreProgress != null)
            loadMoreProgress.getChildAt(0).setLayoutParams(params);
    }

    /**
     * Keeps the current menu items so onResume can change them. Search shows only for a category
     * list; filter shows for a category or the my-podcasts list.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        filterMenuItem = menu.findItem(R.id.menuFilter);
        searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null) {
            if (categoryId != null)
                searchItem.setVisible(true);
            else
                searchItem.setVisible(false);
        }

        if (filterMenuItem != null) {
            if (categoryId == null && !isMyPodcasts)
                filterMenuItem.setVisible(false);
            else
                filterMenuItem.setVisible(true);
        }
    }

    /**
     * Called from the search field's submit. Storing the query makes loadMoreData page this
     * search, and the posted search with clear true empties the list and raises listLoad, so
     * pending replies for the old list are dropped.
     */
    public void setSearchQuery(final String searchQuery) {
        page = 0;
        this.searchQuery = searchQuery;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                search(true);
            }
        });

    }

    /**
     * Lets the adapter open a fragment on this fragment's stack.
     */
    @Override
    public void openFragment(BaseFragment fragment) {
        startFragment(fragment);
    }
}
