/*
 * Shows a podcast's details, lets a signed-in user subscribe or unsubscribe, and opens its
 * website, Facebook and Twitter links. setUpViews reads the podcast id from the arguments and asks
 * PodcastInfoActionsCreator for the details. The reply passes through PodcastInfoStore and returns
 * as a PODCAST_RECEIVED event, which bindPodcast uses to fill the views and merge in the locally
 * cached row. A subscription tap updates the server, the Podcast's subscribed flag, its local
 * record and the button image together. The store and creator are created lazily on the fragment's
 * bus id.
 */
package com.taltalin.esm3ly.app.podcastInfoScreen;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class PodcastInfoFragment extends BaseFragment implements View.OnClickListener {
    private ImageView podcastImageView,subscribeImageButton;
    private TextView nameTexView,categoryTextView,websiteTextView,facebookTextView,twitterTextView
            ,downloadCountTexView,favoriteCountTexView,listenCountTexView,itemsCountTexView,
            subscribersCountTexView,descriptionTextView;

    /**
     * Null until the details arrive; until then the subscribe tap does nothing.
     */
    private Podcast mPodcast;
    private PodcastInfoActionsCreator actionsCreator;
    private PodcastInfoStore store;
    /**
     * Created on the first subscribe tap rather than in setUpViews.
     */
    private ConnectionManager connectionManager;
    /**
     * Argument "MyPodcasts", the caller's subscribed flag; 1 marks the podcast subscribed when the
     * detail reply does not.
     */
    private int callerIsSubscribed;



    @Override
    protected void setUpViews(View view) {
        Fabric.with(getActivity(), new Crashlytics());

        // The view lookups and the request both depend on arguments being present. The keys read
        // are "podcastName", "podcastId" and "MyPodcasts".
        if(getArguments()!=null)
        {
            String podcastName = getArguments().getString("podcastName");
            if(getTitle()==null)
                setTitle(podcastName);
            setHasOptionsMenu(false);

            podcastImageView = (ImageView) view.findViewById(R.id.podcastImageView);
            subscribeImageButton = (ImageView) view.findViewById(R.id.subscribeImageButton);
            nameTexView= (TextView) view.findViewById(R.id.nameTexView);
            categoryTextView= (TextView) view.findViewById(R.id.categoryTextView);
            websiteTextView= (TextView) view.findViewById(R.id.websiteTextView);
            facebookTextView= (TextView) view.findViewById(R.id.facebookTextView);
            twitterTextView= (TextView) view.findViewById(R.id.twitterTextView);
            downloadCountTexView= (TextView) view.findViewById(R.id.downloadCountTexView);
            favoriteCountTexView= (TextView) view.findViewById(R.id.favoriteCountTexView);
            listenCountTexView= (TextView) view.findViewById(R.id.listenCountTexView);
            itemsCountTexView= (TextView) view.findViewById(R.id.itemsCountTexView);
            subscribersCountTexView= (TextView) view.findViewById(R.id.subscribersCountTexView);
            descriptionTextView= (TextView) view.findViewById(R.id.descriptionTextView);


            websiteTextView.setOnClickListener(this);
            facebookTextView.setOnClickListener(this);
            twitterTextView.setOnClickListener(this);
            subscribeImageButton.setOnClickListener(this);

            String podcastId=getArguments().getString("podcastId");
            // A missing "MyPodcasts" entry reads as 0, which bindPodcast treats as not subscribed.
            callerIsSubscribed=getArguments().getInt("MyPodcasts");
            ((PodcastInfoActionsCreator)getFragmentActionCreator()).getPodcastInfo(podcastId);
        }
    }

    @Override
    protected int getFragmentResourceId() {
        return R.layout.fragment_podcast_info;
    }




    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {
        switch (event.getType())
        {
            // Replaces any earlier podcast with the new one and rebinds all views.
            case PodcastEvents.PODCAST_RECEIVED:
                mPodcast=(Podcast)event.getData().get("podcast");
                bindPodcast();
                break;

            case PodcastEvents.ERROR:
                // Skipped when detached, because the dialog needs an activity.
                if(getActivity()!=null)
                    AppErrorsManager.showErrorDialog(getActivity(), (String) event.getData().get("error"));
                break;
        }

    }

    private void bindPodcast() {
        if(mPodcast!=null)
        {
            AppImageLoaderUniversal.getInstance(getActivity().getApplicationContext()).DisplayImage((mPodcast.getImageUrl()), podcastImageView,R.drawable.empty_profile);
            nameTexView.setText(mPodcast.getPodcastAuthor());
            categoryTextView.setText(mPodcast.getCategoryName());
            downloadCountTexView.setText(mPodcast.getDownloadsCount());
            favoriteCountTexView.setText(mPodcast.getFavoritesCount());
            listenCountTexView.setText(mPodcast.getListensCount());
            subscribersCountTexView.setText(mPodcast.getSubscribesCount());
            itemsCountTexView.setText(mPodcast.getTotalItem());
            descriptionTextView.setText(mPodcast.getShortDescription());
            // A podcast already cached keeps its row: a subscribe tap saves into that row instead of
            // adding a second one, and the fields the detail reply lacks are taken from it.
            List<Podcast> cached = Podcast.find(Podcast.class, "podcast_id = ?", mPodcast.getPodcastId());
            if(cached.size()>0)
            {
                mPodcast.setId(cached.get(0).getId());
                mPodcast.setCategoryId(cached.get(0).getCategoryId());
                mPodcast.setDownloadable(cached.get(0).getDownloadable());
            }
            // The detail reply marks the podcast subscribed for a signed-in user; where it does not,
            // the flag the caller passed seeds it.
            if(mPodcast.getIsSubscribed()!=1)
                mPodcast.setIsSubscribed(callerIsSubscribed);
            // The button reflects the merged flag: a check for 1, an uncheck for any other value.
            if(mPodcast.getIsSubscribed()==1)
                subscribeImageButton.setImageResource(R.drawable.ic_check_white);
            else
                subscribeImageButton.setImageResource(R.drawable.ic_uncheck_white);
            // A link is shown only when it is longer than one character, so "" or "-" leaves the
            // view as laid out. The shown text becomes the address that onClick opens.
            if(mPodcast.getWebsiteUrl()!=null&&mPodcast.getWebsiteUrl().length()>1)
            {
                websiteTextView.setText(mPodcast.getWebsiteUrl());
                websiteTextView.setVisibility(View.VISIBLE);
            }
            if(mPodcast.getFacebookUrl()!=null&&mPodcast.getFacebookUrl().length()>1)
            {
                facebookTextView.setText(mPodcast.getFacebookUrl());
                facebookTextView.setVisibility(View.VISIBLE);
            }
            if(mPodcast.getTwitterUrl()!=null&&mPodcast.getTwitterUrl().length()>1)
            {
                twitterTextView.setText(mPodcast.getTwitterUrl());
                twitterTextView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    protected Store getFragmentStore() {

        // Returns null while detached; otherwise one store per fragment, tied to the bus id.
        if(getActivity()==null)
            return null;

        if(this.store == null)
            this.store = new PodcastInfoStore(getActivity().getApplicationContext(), getBusId());

        return this.store;
    }

    @Override
    protected ActionsCreator getFragmentActionCreator() {
        // Same lazy single instance and bus id as the store, so dispatched actions reach it.
        if(getActivity()==null)
            return null;
        if(this.actionsCreator == null)
            this.actionsCreator = new PodcastInfoActionsCreator(getActivity().getApplicationContext(), getBusId());

        return this.actionsCreator;
    }

    @Override
    public String getOwnTag() {
        return "podcastInfo";
    }

    @Override
    public void updateList() {

    }

    @Override
    public void onClick(View v) {
        // The subscribe button and the three link views share this handler, and any other view is
        // treated as a link.
        if(v.getId()== R.id.subscribeImageButton)
        {
            if(getActivity()!=null)
            {
                if(connectionManager==null)
                    connectionManager= ConnectionManagerProvider.getNewConnectionManager(getActivity().getApplicationContext());
                User user =AppUser.getCurrentUser();
                // A signed-out user is sent to LoginActivity instead, and nothing about the
                // subscription changes.
                if(user!=null)
                {
                    // Podcast info has not been loaded yet
                    if(mPodcast==null)
                        return;
                    if(mPodcast.getIsSubscribed()==1)
                    {
                        if(subscribeImageButton!=null)
                            AppErrorsManager.showSuccessDialog(getActivity(), getString(R.string.are_you_want_to_unsubscribe), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The server call has no callback, so the flag, the
                                            // saved row and the image change whatever its outcome.
                                            connectionManager.unSubscribe(mPodcast.getPodcastId(),null);
                                            mPodcast.setIsSubscribed(0);
                                            mPodcast.save();
                                            subscribeImageButton.setImageResource(R.drawable.ic_uncheck_white);

                                        }
                                    }
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                    }
                    else{
                        if(subscribeImageButton!=null) {
                            // Subscribing takes effect at once, without confirmation, and as with
                            // unsubscribing the server result is not awaited.
                            subscribeImageButton.setImageResource(R.drawable.ic_check_white);
                            connectionManager.subscribe(mPodcast.getPodcastId(), null);
                            mPodcast.setIsSubscribed(1);
                            mPodcast.save();
                        }
                    }

                }
                else{
                    getContext().startActivity(new Intent(getContext(), LoginActivity. class).addFlags(Intent. FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }


            else{
            // The view's displayed text is the address. Only text starting with "http", which also
            // covers https, is opened, so a bare host name without a scheme is ignored.
            String url = ((TextView) v).getText().toString();
            if(url.startsWith("http"))
            {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A link no installed app handles opens nothing.
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
            }
            }
        }
    }
}
