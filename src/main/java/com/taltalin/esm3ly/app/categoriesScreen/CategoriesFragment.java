/*
 * Shows the category list screen. setUpViews builds the list, the spinner, the empty-state image
 * and pull-to-refresh. getCategories then loads categories directly from a connection manager,
 * applying each reply on the main thread and dropping stale ones. The fragment also supplies a
 * CategoriesStore and a CategoriesActionsCreator to BaseFragment, and redraws from the store when
 * onViewChangeEvent receives the store's update or error events. The options menu either reloads
 * with a chosen sort filter or opens search, and tapping a row opens that category's podcasts.
 */
package com.taltalin.esm3ly.app.categoriesScreen;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.podcastsScreen.PodcastsFragment;
import com.taltalin.esm3ly.app.searchScreen.SearchFragment;
import com.taltalin.esm3ly.core.callbacks.GetCategoriesCallback;
import com.taltalin.esm3ly.core.dialogs.OptionsDialog;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private CategoriesActionsCreator actionsCreator;
    private CategoriesStore store;

    private CategoriesAdapter categoriesAdapter;
    /**
     * Same list object the adapter is built with, so clearing or filling the adapter's list
     * changes this one too.
     */
    private ArrayList<Category> categoryList = new ArrayList<>();

    private MenuItem searchItem;
    private SearchView searchView;

    private ListView contentListView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ProgressBar waitProgress;
    private ImageView emptyImageView;
    private int emptyImageResId = R.drawable.empty_podcasts;

    private ConnectionManager connectionManager;

    /**
     * Set once the first load has been sent. If setUpViews runs again on the same fragment, the
     * list is not reloaded, and the kept categoryList fills the new adapter instead.
     */
    private boolean isInit;
    /**
     * Page number sent with each request. Every assignment in this class sets it to 0, so loads
     * always ask for the first page and the error branch's page check always passes.
     */
    private int page = 0;
    /**
     * Counts the loads sent. A reply to any but the latest is dropped, so a list reloaded for a
     * new filter never also gets the rows of an older request still under way.
     */
    private int lastLoad;
    /**
     * Bound to the main looper so that callback work on views runs on the main thread, whichever
     * thread the connection manager replies on.
     */
    private Handler mHandler;

    @Override
    protected void setUpViews(View rootView) {
        connectionManager = ConnectionManagerProvider.getNewConnectionManager(getActivity());
        mHandler = new Handler(Looper.getMainLooper());

        Fabric.with(getActivity(), new Crashlytics());

        // A title set before the view is built is kept; only a missing title falls back to the
        // categories label.
        if (getTitle() == null) {
            setTitle(getString(R.string.categories));
        }

        waitProgress = (ProgressBar) rootView.findViewById(R.id.waitProgress);
        emptyImageView = (ImageView) rootView.findViewById(R.id.emptyImageView);

        waitProgress.setVisibility(View.VISIBLE);
        // Tints the spinner with the primary colour only when it has an indeterminate drawable;
        // SRC_IN keeps the drawable's shape and replaces its colour.
        if (waitProgress.getIndeterminateDrawable() != null) {
            waitProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this.getActivity().getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

        contentListView = (ListView) rootView.findViewById(R.id.contentListView);
        contentListView.setOnItemClickListener(this);
        categoriesAdapter = new CategoriesAdapter(getActivity().getApplicationContext(), categoryList);
        contentListView.setAdapter(categoriesAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        contentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top of the first visible child, or 0 when the list has no children.
                // Pull-to-refresh is enabled only when row 0 is first and its top is at or below
                // the list's top edge. For example, with row 0 scrolled 40 px up, its top is -40
                // and refresh stays off, so a downward drag scrolls the list instead of
                // refreshing.
                int topRowVerticalPosition = (contentListView == null || contentListView.getChildCount() == 0) ?
                        0 : contentListView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 0;
                // A null filter gives the default order, the same as the dialog's default button.
                getCategories(null);
            }
        });

        if (!isInit) {
            getCategories(null);
        }
    }

    private void showEmptyImage() {
        emptyImageView.setVisibility(View.VISIBLE);
        emptyImageView.setImageResource(emptyImageResId);
    }

    private void hideEmptyImage() {
        emptyImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a fresh load: it empties the list, shows the spinner and hides the empty image before
     * sending the request. Each reply runs on the main thread only if no newer load has started
     * since. For example, if load 1 is still pending when the user picks by name, that choice
     * numbers load 2, and load 1's reply then returns without touching the list.
     */
    private void getCategories(final Filter filter) {
        if (categoriesAdapter != null) {
            // ArrayAdapter.clear empties the list it was given, which is both the adapter's field
            // and categoryList, and notifies the view.
            categoriesAdapter.clear();
        }

        page = 0;
        waitProgress.setVisibility(View.VISIBLE);
        emptyImageView.setVisibility(View.GONE);
        // Pre-increment numbers the first load 1; both callbacks compare against this captured
        // value.
        final int load = ++lastLoad;

        connectionManager.getCategories(page, filter, new GetCategoriesCallback() {
            @Override
            public void onGetCategoriesDone(final List<Category> categories) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load != lastLoad)
                            return;
                        if (swipeRefreshLayout != null) {
                            // Stops the pull-to-refresh animation however the load was started.
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        waitProgress.setVisibility(View.GONE);

                        // Appends this reply's rows to the list that was emptied when this load
                        // began.
                        categoriesAdapter.getCategories().addAll(categories);
                        categoriesAdapter.notifyDataSetChanged();

                        if (categoriesAdapter.getCategories().size() == 0) {
                            emptyImageResId = R.drawable.empty_podcasts;
                            showEmptyImage();
                        } else {
                            hideEmptyImage();
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load != lastLoad)
                            return;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        waitProgress.setVisibility(View.GONE);

                        // Sets the image directly without changing emptyImageResId, and leaves the
                        // list as it was cleared at the start of the load.
                        if (page == 0) {
                            emptyImageView.setImageResource(R.drawable.no_internet);
                            emptyImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        // Set when the request is sent, not when it is answered, so setUpViews does not retry a
        // first load that failed.
        isInit = true;
    }

    @Override
    protected int getFragmentResourceId() {
        return R.layout.layout_list_items;
    }

    @Override
    public void updateList() {

    }

    @Subscribe
    @Override
    public void onViewChangeEvent(Event event) {
        // The spinner is shown first and hidden again once the event is handled.
        waitProgress.setVisibility(View.VISIBLE);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        switch (event.getType()) {
            case CategoriesEvents.CATEGORIES_UPDATED:
                updateCategories();
                waitProgress.setVisibility(View.GONE);
                break;
            case CategoriesEvents.ERROR:
                // The error text is read under the key "error". That is both the value of
                // CategoriesEvents.ERROR and the key CategoriesStore dispatches it with.
                showError((String) event.getData().get(CategoriesEvents.ERROR));
                waitProgress.setVisibility(View.GONE);

                // On error, the empty image shows only when no rows are listed, so any rows
                // already shown stay visible.
                if (categoriesAdapter == null || categoriesAdapter.getCategories().size() == 0) {
                    emptyImageResId = R.drawable.empty_podcasts;
                    showEmptyImage();
                } else {
                    hideEmptyImage();
                }
                break;
        }
    }

    /**
     * Replaces the rows with the store's list. Because it casts mStore, it expects that field to
     * hold the CategoriesStore from getFragmentStore.
     */
    private void updateCategories() {
        categoriesAdapter.getCategories().clear();
        categoriesAdapter.getCategories().addAll(((CategoriesStore) mStore).getCategories());
        categoriesAdapter.notifyDataSetChanged();

        if (categoriesAdapter.getCategories().size() == 0) {
            emptyImageResId = R.drawable.empty_podcasts;
            showEmptyImage();
        } else {
            hideEmptyImage();
        }
    }

    @Override
    protected Store getFragmentStore() {
        // Returns null while detached from an activity. Otherwise it creates the store once with
        // the application context and returns that same instance on later calls.
        if (getActivity() == null)
            return null;
        if (store == null)
            store = new CategoriesStore(getActivity().getApplicationContext(), getBusId());
        return store;
    }

    @Override
    protected ActionsCreator getFragmentActionCreator() {
        // Created lazily once like the store, with the same bus id.
        if (getActivity() == null)
            return null;
        if (actionsCreator == null)
            actionsCreator = new CategoriesActionsCreator(getActivity().getApplicationContext(), getBusId());
        return actionsCreator;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);

        searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {

                searchView.setIconified(true);
                ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
                if (searchButton != null) {
                    searchButton.setImageResource(R.drawable.ic_action_search);
                }

                // Collapses the view again on tap and runs the search menu item, so SearchFragment
                // opens instead of an inline search field.
                searchView.setOnSearchClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        searchView.setIconified(true);
                        onOptionsItemSelected(searchItem);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each filter button reloads through getCategories, which renumbers the load so that a
        // reply to an earlier request still in flight is dropped.
        if (id == R.id.menuFilter) {
            final OptionsDialog optionsDialog = new OptionsDialog(this.getActivity(), getString(R.string.filter));
            optionsDialog.addButton(getString(R.string.default_), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitProgress.setVisibility(View.VISIBLE);
                    page = 0;
                    getCategories(null);
                }
            });

            optionsDialog.addButton(getString(R.string.by_name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitProgress.setVisibility(View.VISIBLE);
                    page = 0;
                    getCategories(Filter.CATEGORY_NAME);
                }
            });

            optionsDialog.addButton(getString(R.string.by_subscribers), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitProgress.setVisibility(View.VISIBLE);
                    page = 0;
                    getCategories(Filter.CATEGORY_SUBSCRIBERS);
                }
            });

            optionsDialog.addButtonRedText(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            optionsDialog.show();
        } else if (id == R.id.action_search) {
            SearchFragment fragment = new SearchFragment();
            fragment.setTitle(getString(R.string.search));

            startFragment(fragment);
        }

        // Every item id, handled or not, is reported as consumed.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String getOwnTag() {
        return "categories";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's list, which matches the list view's rows because the
        // adapter reads that same list.
        Category item = categoriesAdapter.getCategories().get(position);

        BaseFragment fragment = new PodcastsFragment();
        fragment.setTitle(item.getCategoryName());

        Bundle args = new Bundle();
        // PodcastsFragment receives the category id under the key "categoryId".
        args.putString("categoryId", item.getCategoryId());
        fragment.setArguments(args);

        startFragment(fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (contentListView != null) {
            // Saves the list view's own state, such as its scroll position, under "listData".
            // onViewStateRestored reads it back when both the bundle and the list view exist.
            outState.putParcelable("listData", contentListView.onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && contentListView != null) {
            contentListView.onRestoreInstanceState(savedInstanceState.getParcelable("listData"));
        }
    }
}
