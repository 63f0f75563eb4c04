/*
 * Shows the details of a single episode passed to the fragment as the "episode" Parcelable
 * argument. setUpViews starts Crashlytics, reads the argument, uses the episode title as the
 * screen title when none is set, looks up the text views and then fills them through bindEpisode.
 * The fragment has no store or action creator and ignores view events and list updates, so its
 * content does not change after setup.
 */
package com.taltalin.esm3ly.app.episodeInfoScreen;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseFragment;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

public class EpisodeInfoFragment extends BaseFragment {


    private Episode mEpisode;
    private TextView titleTexView;
    private TextView podcastNameTextView;
    private TextView dateTextView;
    private TextView favoriteCountTexView;
    private TextView downloadCountTexView;
    private TextView descriptionTextView;

    @Override
    protected void setUpViews(final View view) {

        Fabric.with(getActivity(), new Crashlytics());
        setHasOptionsMenu(false);
        ImageView contentBackgroundImageView = (ImageView) view.findViewById(R.id.contentBackgroundImageView);

        if (getArguments() != null) {
            // With no arguments or no episode, the views are never looked up or filled and the
            // layout's own defaults stay visible.
            mEpisode = getArguments().getParcelable("episode");
            if (mEpisode != null) {
                if (getTitle() == null) {
                    setTitle(mEpisode.getTitle());
                }
                // The views must be found before bindEpisode runs, because it writes into these
                // fields without null checks.
                titleTexView = (TextView) view.findViewById(R.id.titleTexView);
                podcastNameTextView = (TextView) view.findViewById(R.id.podcastNameTextView);
                dateTextView = (TextView) view.findViewById(R.id.dateTextView);
                favoriteCountTexView = (TextView) view.findViewById(R.id.favoriteCountTexView);
                downloadCountTexView = (TextView) view.findViewById(R.id.downloadCountTexView);
                descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);

                bindEpisode();

            }
        }
    }

    @Override
    protected int getFragmentResourceId() {
        return R.layout.fragment_episode_info;
    }

    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {

    }

    @Override
    protected Store getFragmentStore() {
        return null;
    }

    @Override
    protected ActionsCreator getFragmentActionCreator() {
        return null;
    }

    @Override
    public String getOwnTag() {
        return "episodeInfo";
    }

    @Override
    public void updateList() {

    }

    private void bindEpisode() {
        if (mEpisode != null) {
            titleTexView.setText(mEpisode.getTitle());
            podcastNameTextView.setText(mEpisode.getPodcastName());
            dateTextView.setText(mEpisode.getDate());
            favoriteCountTexView.setText(mEpisode.getFavorites());
            downloadCountTexView.setText(mEpisode.getDownloadsCount());
            // The description is parsed as HTML so that markup from the server shows as formatted
            // text instead of raw tags.
            descriptionTextView.setText(Html.fromHtml(mEpisode.getDescription()));
        }
    }

}
