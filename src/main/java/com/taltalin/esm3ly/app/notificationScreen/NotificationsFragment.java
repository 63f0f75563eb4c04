/*
 * Shows the notifications in a list with pull-to-refresh and an empty-state image, and opens a
 * podcast's episodes or a web address on tap. setUpViews wires the views and runs the first load,
 * which reads local notifications straight into the adapter. onViewChangeEvent handles events from
 * NotificationsStore: an update copies the store's list into the adapter, and an error shows the
 * no-internet image. The store and actions creator are created lazily on the same bus id, so
 * actions from one reach the other. Opening the screen also clears a saved "hasNotifications" flag
 * and cancels a posted system notification.
 */
package com.taltalin.esm3ly.app.notificationScreen;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.episodesScreen.EpisodesFragment;
import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.models.Notification;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends BaseFragment implements AdapterView.OnItemClickListener  {
    private ListView contentListView;
    private ProgressBar waitProgress;
    private ImageView emptyImageView;
    /**
     * Image shown when the list is empty. An error event switches it to the no-internet image, and
     * a load that finds no items switches it back.
     */
    private int emptyImageResId = R.drawable.empty_notification;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set after the first load, so setUpViews skips loading when it runs again for this fragment
     * instance.
     */
    private boolean isInit;


    private NotificationsAdapter notificationsAdapter;
    private NotificationsActionsCreator actionsCreator;
    private NotificationsStore store;

    public NotificationsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    protected int getFragmentResourceId() {
        return R.layout.layout_list_items;
    }

    @Override
    protected void setUpViews(View view) {
        Fabric.with(getActivity(), new Crashlytics());
        // A title the caller has already set takes precedence over the default.
        if(getTitle()==null)
            setTitle(getString(R.string.notifications));
        waitProgress = (ProgressBar) view.findViewById(R.id.waitProgress);
        emptyImageView = (ImageView) view.findViewById(R.id.emptyImageView);

        waitProgress.setVisibility(View.VISIBLE);
        // Tints the spinner with the primary colour; the null check covers a missing indeterminate
        // drawable.
        if (waitProgress.getIndeterminateDrawable() != null)
            waitProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        contentListView = (ListView) view.findViewById(R.id.contentListView);
        contentListView.setOnItemClickListener(this);

        // The adapter starts empty and owns the list that both load paths clear and refill.
        notificationsAdapter = new NotificationsAdapter(getActivity().getApplicationContext(),new ArrayList<Notification>());
        contentListView.setAdapter(notificationsAdapter);
        // This first load runs before swipeRefreshLayout is looked up below, which is why
        // getNotifications null-checks it.
        if(!isInit)
            getNotifications(true);

        swipeRefreshLayout = (SwipeRefreshLayout)view. findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is only allowed while the list is scrolled to the very top
        contentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with the first row at the top edge (top 0), refresh is enabled.
                // Scrolled 30px into that row gives top -30 and disables it, so a downward drag
                // scrolls the list instead. An empty list counts as being at the top.
                int topRowVerticalPosition = (contentListView == null || contentListView.getChildCount() ==0 ) ? 0 : contentListView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });


        // Clears the saved "hasNotifications" flag and cancels the posted system notification with
        // id 4 whenever the views are set up.
        AppPreferences.saveOrEditBoolean(getActivity().getApplicationContext(),"hasNotifications",false);
        NotificationManager notifManager= (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(4);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh passes true, so the list is emptied first and items are replaced
                // rather than appended.
                getNotifications(true);
            }
        });
    }


    @Override
    public void updateList() {

    }



    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {
        // Both spinners stop for every event type, whether it is an update or an error.
        if(waitProgress!=null)
            waitProgress.setVisibility(View.INVISIBLE);
        if(swipeRefreshLayout!=null)
            swipeRefreshLayout.setRefreshing(false);
        switch (event.getType()) {
            case NotificationsEvents.NOTIFICATIONS_UPDATED:
               updateNotifications();
                break;
            case NotificationsEvents.ERROR:
               // The message comes from the "error" key set by NotificationsStore. The list is
               // left unchanged and the no-internet image is shown.
               showError((String) event.getData().get("error"));
                emptyImageResId =R.drawable.no_internet;
                showEmptyImage();
                break;
        }


    }

    /**
     * Copies the store's current items into the adapter's own list, so later store changes reach
     * the adapter only on the next update event. An empty result shows the empty-notification
     * image.
     */
    private void updateNotifications() {
        if(waitProgress!=null)
            waitProgress.setVisibility(View.INVISIBLE);

        if(notificationsAdapter!=null)
        {
            notificationsAdapter.getNotifications().clear();
            // mStore is cast to NotificationsStore, so it must be the store that getFragmentStore
            // supplies.
            notificationsAdapter.getNotifications().addAll(((NotificationsStore) mStore).getNotifications());
            notificationsAdapter.notifyDataSetChanged();
            if(notificationsAdapter.getNotifications().size() == 0)
            {
                emptyImageResId =R.drawable.empty_notification;
                showEmptyImage();
            }
            else{
                hideEmptyImage();
            }

        }

    }

    private void showEmptyImage() {
        if(emptyImageView!=null&&getActivity()!=null)
        {
            emptyImageView.setImageResource(emptyImageResId);
            emptyImageView.setVisibility(View.VISIBLE);
        }

    }

    private void hideEmptyImage() {
        if(emptyImageView!=null&&getActivity()!=null)
        {
            emptyImageView.setVisibility( View.INVISIBLE);
        }

    }




    /**
     * Reads notifications from local storage synchronously, without going through the store or
     * dispatcher. With clear true the adapter is emptied first; otherwise results are added after
     * what is already shown. waitProgress and notificationsAdapter are used without null checks
     * below, so this must run after setUpViews has assigned them.
     */
    private void getNotifications(boolean clear) {
        if(clear) {
            if(notificationsAdapter!=null)
                notificationsAdapter.clear();
            if(waitProgress!=null)
                waitProgress.setVisibility(View.VISIBLE);
        }

         List<Notification>notificationList =  Notification.fromLocal();
        Log.e("size",""+notificationList.size());
        // The spinner shown above is hidden straight away, because the read does not wait on
        // anything.
        waitProgress.setVisibility(View.GONE);
        if(swipeRefreshLayout!=null)
            swipeRefreshLayout.setRefreshing(false);
        notificationsAdapter.getNotifications().addAll(notificationList);
        notificationsAdapter.notifyDataSetChanged();
        // Hidden here, then shown again below only when the list is empty.
        emptyImageView.setVisibility(View.GONE);
        if(notificationList.size()==0)
        {
            Log.e("size///",""+notificationList.size());
            // Reset so that an earlier error's no-internet image is not reused for an empty
            // result.
            emptyImageResId= R.drawable.empty_notification;
            showEmptyImage();
        }
        else{

            hideEmptyImage();
        }
        isInit=true;

    }



    @Override
    protected Store getFragmentStore() {
        if(getActivity()==null)
            return null;

        if(this.store == null)
            this.store = new NotificationsStore(getActivity().getApplicationContext(), getBusId());

        return this.store;
    }

    @Override
    protected ActionsCreator getFragmentActionCreator() {
        if(getActivity()==null)
            return null;
        if(this.actionsCreator == null)
            this.actionsCreator = new NotificationsActionsCreator(getActivity().getApplicationContext(), getBusId());

        return this.actionsCreator;
    }

    @Override
    public String getOwnTag() {
        return "notifications";
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's list directly, so it matches the rows shown. Types
        // other than "podcast" or "url", or a null value, do nothing.
        Notification notification=notificationsAdapter.getNotifications().get(position);
        if(notification.getType()!=null&&notification.getType().equals("podcast")&&notification.getValue()!=null)
        {
        // The Podcast carries only its id; EpisodesFragment receives it as the "podcast"
        // parcelable argument.
        Podcast podcast=new Podcast();
            podcast.setPodcastId(notification.getValue());
            EpisodesFragment episodesFragment = new EpisodesFragment();
            episodesFragment.setTitle(getString(R.string.podcast_episodes));
            Bundle bundle=new Bundle();
            bundle.putParcelable("podcast",podcast);
            episodesFragment.setArguments(bundle);
            startFragment(episodesFragment);

        }
        else if(notification.getType()!=null&&notification.getType().equals("url")&&notification.getValue()!=null)
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getValue()));
            // An address with no scheme, or one no installed app handles, opens nothing.
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("listData",contentListView.onSaveInstanceState());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores only when a saved bundle exists and the list view has been created.
        if(savedInstanceState!=null&&contentListView!=null)
            contentListView.onRestoreInstanceState(savedInstanceState.getParcelable("listData"));
    }
}
