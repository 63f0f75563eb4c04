/*
 * Binds each Podcast in the list to a reusable item_podcast row. Each row shows the image, name,
 * short description, counts, last date, a subscribe icon and a music marker. Both buttons store
 * the row position as a tag, and their click listeners read that tag back to find the podcast. The
 * subscribe button sends users who are not logged in to the login screen. Otherwise it subscribes
 * at once, or asks for confirmation before unsubscribing, and in my-podcasts mode it drops the
 * row. The info button builds a PodcastInfoFragment from the row's podcast and hands it to
 * openFragmentInterface.
 */
package com.taltalin.esm3ly.app.podcastsScreen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.podcastInfoScreen.PodcastInfoFragment;
import com.taltalin.esm3ly.core.callbacks.OpenFragmentInterface;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.utils.AnimationUtils;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoader;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

class PodcastsListAdapter extends ArrayAdapter<Podcast> {

    /**
     * getCount, getItem, getView and both click listeners all read this field, so whatever list is
     * assigned here, by the constructor or setPodcasts, is the list the rows show.
     */
    private List<Podcast> podcasts = new ArrayList<>();
    private AppImageLoader imageLoader;
    private ConnectionManager connectionManager;
    private Activity activity;
    private PodcastsActionsCreator actionsCreator;
    private OpenFragmentInterface openFragmentInterface;
    /**
     * When true, confirming an unsubscribe also removes the row, and the flag is passed on to the
     * info fragment.
     */
    private boolean isMyPodcasts;

    PodcastsListAdapter(Activity activity, List<Podcast> podcasts, PodcastsActionsCreator actionsCreator,
                        boolean isMyPodcasts, OpenFragmentInterface openFragmentInterface) {
        super(activity, R.layout.layout_list_items, podcasts);
        this.activity = activity;
        this.podcasts = podcasts;
        // Both helpers get the application context rather than the activity; the image loader
        // comes from getInstance, while the connection manager is built new for each adapter.
        this.imageLoader = AppImageLoaderUniversal.getInstance(activity.getApplicationContext());
        this.connectionManager = ConnectionManagerProvider.getNewConnectionManager(activity.getApplicationContext());
        this.actionsCreator = actionsCreator;
        this.isMyPodcasts = isMyPodcasts;
        this.openFragmentInterface = openFragmentInterface;
    }

    @Override
    public int getCount() {
        return podcasts.size();
    }

    @Override
    public Podcast getItem(int position) {
        return podcasts.get(position);
    }

    public List<Podcast> getPodcasts() {
        return podcasts;
    }

    public void setPodcasts(List<Podcast> podcasts) {
        this.podcasts = podcasts;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ItemPlaceHolder viewHolder;
        // A row view is inflated only when the list has none to recycle; the holder is stored in
        // the view's tag so the child lookups run once per row view, not on every bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_podcast, parent, false);
            viewHolder = new ItemPlaceHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemPlaceHolder) convertView.getTag();
        }
        final Podcast podcast = podcasts.get(position);
        if (podcast != null) {
            // empty_image is passed to the loader as the fallback drawable for this row's image.
            imageLoader.DisplayImage(podcast.getImageUrl(), viewHolder.userPhotoImageView, R.drawable.empty_image);
            viewHolder.titleTextView.setText(podcast.getPodcastName());
            viewHolder.shortDescriptionTextView.setText(podcast.getShortDescription());
            viewHolder.subscribesCount.setText(podcast.getSubscribesCount());
            viewHolder.favoritesCount.setText(podcast.getTotalItem());
            viewHolder.lastPodcastDateTextView.setText(podcast.getLastPodcastDate());

            // The subscribe flag is an int: 1 shows the check icon and any other value, for
            // example 0, shows the uncheck icon.
            if (podcast.getIsSubscribed() == 1) {
                viewHolder.subscribeImageButton.setImageResource(R.drawable.ic_check);
            } else {
                viewHolder.subscribeImageButton.setImageResource(R.drawable.ic_uncheck);
            }

            // GONE rather than INVISIBLE, so a podcast without music leaves no empty space where
            // the marker would be.
            if (podcast.hasMusic() == 1) {
                viewHolder.hasMusic.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hasMusic.setVisibility(View.GONE);
            }

            // The position is written on every bind, so a recycled button always carries the
            // position of the row it now shows.
            viewHolder.subscribeImageButton.setTag(position);
            viewHolder.subscribeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Subscribing needs a logged-in user; with none, the else branch opens
                    // LoginActivity as a new task instead.
                    User user = AppUser.getCurrentUser();
                    if (user != null) {
                        AnimationUtils.bounceView(v);
                        final int position = (int) v.getTag();
                        final Podcast currentPodcast = podcasts.get(position);
                        // Subscribing needs no confirmation, and the local flag is set and saved
                        // right after the request call, without waiting on any result.
                        if (currentPodcast.getIsSubscribed() == 0) {
                            connectionManager.subscribe(currentPodcast.getPodcastId(), null);
                            currentPodcast.setIsSubscribed(1);
                            currentPodcast.save();

                            // The redraw is posted to the main thread 200 ms later, so the icon
                            // switches to the check only after that delay.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            }, 200);
                        } else {
                            // Unsubscribing goes through a confirmation dialog; only the first
                            // listener does the work, and the second one, the negative choice,
                            // leaves everything unchanged.
                            AppErrorsManager.showSuccessDialog(activity,
                                    activity.getString(R.string.are_you_want_to_unsubscribe),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            connectionManager.unSubscribe(currentPodcast.getPodcastId(), null);
                                            currentPodcast.setIsSubscribed(0);
                                            currentPodcast.save();
                                            // In my-podcasts mode the row is taken out of this
                                            // list and the same position is passed to
                                            // deleteFromList; in other modes the row stays and
                                            // just redraws with the uncheck icon.
                                            if (isMyPodcasts) {
                                                podcasts.remove(position);
                                                actionsCreator.deleteFromList(position);
                                            }
                                            notifyDataSetChanged();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                        }
                    } else {
                        getContext().startActivity(new Intent(getContext(), LoginActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            });

            viewHolder.infoImageButton.setTag(position);
            viewHolder.infoImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = (int) view.getTag();
                    // Without an openFragmentInterface the tap does nothing.
                    if (openFragmentInterface != null) {
                        PodcastInfoFragment podcastInfoFragment = new PodcastInfoFragment();
                        String title = podcasts.get(position).getPodcastName();
                        podcastInfoFragment.setTitle(title);
                        Bundle bundle = new Bundle();
                        // The keys "podcastId", "podcastName", "MyPodcasts" (the int subscribe
                        // flag) and "isMyPodcasts" are what the info fragment receives, so
                        // renaming any of them means changing the reader too.
                        bundle.putString("podcastId", podcasts.get(position).getPodcastId());
                        bundle.putString("podcastName", title);
                        bundle.putInt("MyPodcasts", podcasts.get(position).getIsSubscribed());
                        bundle.putBoolean("isMyPodcasts", isMyPodcasts);
                        podcastInfoFragment.setArguments(bundle);
                        openFragmentInterface.openFragment(podcastInfoFragment);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Holds the child views of one row so getView can rebind a recycled row without searching its
     * view tree again.
     */
    private static class ItemPlaceHolder {
        final Typeface typeface;
        final CircularImageView userPhotoImageView;
        final ImageButton subscribeImageButton;
        final TextView titleTextView;
        final TextView shortDescriptionTextView;
        final TextView subscribesCount;
        final TextView favoritesCount;
        final TextView hasMusic;
        final TextView lastPodcastDateTextView;
        final ImageView infoImageButton;

        ItemPlaceHolder(View view) {
            // The app typeface is applied to the six text views only; the image views and buttons
            // are left as they are.
            typeface = Utils.getAppTextTypeFace(view.getContext());
            userPhotoImageView = (CircularImageView) view.findViewById(R.id.userPhotoImageView);
            subscribeImageButton = (ImageButton) view.findViewById(R.id.subscribeImageButton);
            titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            shortDescriptionTextView = (TextView) view.findViewById(R.id.shortDescriptionTextView);
            subscribesCount = (TextView) view.findViewById(R.id.subscribesCount);
            favoritesCount = (TextView) view.findViewById(R.id.favoritesCount);
            hasMusic = (TextView) view.findViewById(R.id.hasMusic);
            lastPodcastDateTextView = (TextView) view.findViewById(R.id.lastPodcastDateTextView);
            infoImageButton = (ImageView) view.findViewById(R.id.infoImageButton);

            titleTextView.setTypeface(typeface);
            shortDescriptionTextView.setTypeface(typeface);
            subscribesCount.setTypeface(typeface);
            favoritesCount.setTypeface(typeface);
            hasMusic.setTypeface(typeface);
            lastPodcastDateTextView.setTypeface(typeface);
        }
    }
}
