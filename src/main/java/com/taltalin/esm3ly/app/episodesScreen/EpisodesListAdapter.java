/*
 * Binds a list of Episode objects to rows showing the title, counters, a listen-progress icon,
 * download state and favorite state, and lets the user start or cancel a download and toggle a
 * favorite from each row. Row clicks change the shared episodes list in place and call the
 * download manager or the connection manager. They then notify the adapter and ask the ListUpdater
 * to refresh. The adapter passes itself to the download manager as the progress callback, and
 * every callback posts ListUpdater.updateList to the main thread so the host can redraw. getView
 * compares the downloadable string directly, so it must be non-null.
 */
package com.taltalin.esm3ly.app.episodesScreen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.managers.downloadManager.AppDownloadManager;
import com.taltalin.esm3ly.core.managers.downloadManager.DownloadProgressCallback;
import com.taltalin.esm3ly.core.utils.AnimationUtils;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoader;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows come from the episodes field, not from the superclass's storage, because getCount, getItem
 * and getView all read the field.
 */
public class EpisodesListAdapter extends ArrayAdapter<Episode> implements DownloadProgressCallback {

    /**
     * Same list instance the caller passed in, also handed to the superclass; clicks remove rows
     * and flip flags on it directly, so the caller sees those changes.
     */
    protected List<Episode> episodes = new ArrayList<>();
    protected Activity mActivity;
    protected AppImageLoader imageLoader;
    protected AppDownloadManager downloadManager;
    protected ListUpdater listUpdater;
    /**
     * Main-thread handler, so the host's updateList runs on the UI thread no matter which thread a
     * download callback arrives on.
     */
    protected Handler handler;
    protected ConnectionManager connectionManager;
    /**
     * When true, confirming a download cancel also removes that episode from the list.
     */
    protected boolean isMyDownloads;
    /**
     * When true, unfavoriting removes the episode from the list.
     */
    protected boolean isMyFavorites;
    /**
     * Last percent received by onDownloadProgressUpdate; getView only logs it, and the bar reads
     * each episode's downloadedPercent instead.
     */
    int progress;
    /**
     * When equal to "1", every row shows the download button; otherwise each episode's own
     * isDownloadable decides.
     */
    protected String downloadable;


    /**
     * The application context goes to the superclass and the shared managers, while the Activity
     * is kept for showing the cancel dialog.
     */
    public EpisodesListAdapter(Activity context, List<Episode> episodes, ListUpdater listUpdater, boolean isMyDownloads, boolean isMyFavorites,String downloadable) {
        super(context.getApplicationContext(), R.layout.layout_list_items, episodes);
        this.downloadable=downloadable;
        mActivity = context;
        this.episodes = episodes;
        imageLoader = AppImageLoaderUniversal.getInstance(context.getApplicationContext());
        downloadManager = AppDownloadManager.getInstance(context.getApplicationContext());
        this.listUpdater = listUpdater;
        handler = new Handler(Looper.getMainLooper());
        connectionManager = ConnectionManagerProvider.getNewConnectionManager(context.getApplicationContext());
        this.isMyDownloads = isMyDownloads;
        this.isMyFavorites = isMyFavorites;

    }

    @Override
    public int getCount() {
        return episodes.size();
    }

    @Override
    public Episode getItem(int position) {
        return episodes.get(position);
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    /**
     * Replaces only this field, which is what getCount, getItem and getView read; the list given
     * to the superclass constructor is unchanged, and no notifyDataSetChanged is sent here.
     */
    public void setEpisodes(List<Episode> episodes) {
        this.episodes = episodes;
    }

    /**
     * Recycles rows through an ItemPlaceHolder kept in the view's tag and refills every field from
     * episodes.get(position). Listeners are attached again on each call, with the position stored
     * in each button's tag, so a recycled row acts on the episode it now shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemPlaceHolder viewHolder;
        if (convertView == null) {
            // Rows are inflated from item_episode, not from the layout id given to the superclass.
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_episode, parent, false);
            viewHolder = new ItemPlaceHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemPlaceHolder) convertView.getTag();
        }

        Episode episode = episodes.get(position);
        // A null entry leaves a recycled view with whatever content and listeners it had before.
        if (episode != null) {

            if (episode.getTitle() != null) {
                // Html.fromHtml removes tags and decodes entities, and toString drops the styling,
                // so the title shows as plain text.
                viewHolder.titleTextView.setText(Html.fromHtml(episode.getTitle()).toString());
            } else {
                viewHolder.titleTextView.setText("");
            }

            viewHolder.favoritesCount.setText(episode.getFavorites());
            viewHolder.downloadsCount.setText(episode.getDownloadsCount());
            viewHolder.listensCount.setText(episode.getListensCount());
            viewHolder.lastEpisodeDateTextView.setText(episode.getDate());

            int playIcon;
            int downloadIcon;
            int favoriteIcon;
            // The bar shows while a download runs and also for a stopped partial one; for example,
            // downloadedPercent 40 with both flags false still shows the bar at 40%.
            if ((episode.isDownloading() || (!episode.isDownloaded() && episode.getDownloadedPercent() > 0))) {

                viewHolder.downloadProgressBar.animate().alpha(1).setDuration(300);
               Log.d("updatevalue1", String.valueOf(progress));
               viewHolder.downloadProgressBar.setProgress(episode.getDownloadedPercent());
            } else {
                // Hidden bars are reset to zero so a recycled row does not carry over another
                // episode's progress.
                viewHolder.downloadProgressBar.animate().alpha(0).setDuration(300);
                viewHolder.downloadProgressBar.setProgress(0);
            }

            // The listen icon is picked from maxProgress as a share of duration. With duration
            // 100, a maxProgress of 30 gives the quarter icon and 60 gives the half icon. Values
            // sitting exactly on 50 or 75 take the half or three-quarter icon.
            if (episode.getMaxProgress() >= 0 && episode.getMaxProgress() <= episode.getDuration() * 0.25f) {

                playIcon = R.drawable.ic_listen_empty;

            } else if (episode.getMaxProgress() > episode.getDuration() * 0.25f && episode.getMaxProgress() < episode.getDuration() * 0.5f) {

                playIcon = R.drawable.ic_listen_quart;

            } else if (episode.getMaxProgress() >= episode.getDuration() * 0.50f && episode.getMaxProgress() < episode.getDuration() * 0.75f) {

                playIcon = R.drawable.ic_listen_half;

            } else if (episode.getMaxProgress() >= episode.getDuration() * 0.75f && episode.getMaxProgress() < episode.getDuration() * 1f) {

                playIcon = R.drawable.ic_listen_three_quarter;

            } else if (episode.getDuration() > 0 && episode.getMaxProgress() == episode.getDuration() * 1f) {

                // Reached only when duration is positive and maxProgress equals it exactly.
                playIcon = R.drawable.ic_listen_full;

            } else {

                // Catches a negative maxProgress or one above duration; for example, 120 of 100
                // fails every range above and shows the empty icon.
                playIcon = R.drawable.ic_listen_empty;

            }

            if (episode.isDownloaded()) {

                downloadIcon = R.drawable.ic_download_full;
            } else {

                downloadIcon = R.drawable.ic_menu_my_downloads;
            }

            // isInFavorite is an int flag, and only the value 1 counts as favorited.
            if (episode.isInFavorite() == 1) {

                favoriteIcon = R.drawable.ic_favorite_fill;
            } else {

                favoriteIcon = R.drawable.ic_favorite_empty;
            }

            // Any episode passes when the adapter-wide flag is "1"; otherwise the episode's own
            // flag decides.
            if (downloadable.equals("1") || episode.isDownloadable()) {

                viewHolder.downloadButtonLayout.setVisibility(View.VISIBLE);
            } else {

                viewHolder.downloadButtonLayout.setVisibility(View.GONE);
            }


            imageLoader.DisplayImage(playIcon,
                    viewHolder.listenIndicatorImageView,
                    R.drawable.ic_listen_empty
                    , null);

            imageLoader.DisplayImage(downloadIcon,
                    viewHolder.downloadImageButton,
                    R.drawable.ic_menu_my_downloads
                    , null);


            imageLoader.DisplayImage(favoriteIcon,
                    viewHolder.favoriteImageButton,
                    R.drawable.ic_favorite_empty
                    , null);


            // The position travels on the button itself, because the same button is reused for
            // whichever row the view is showing.
            viewHolder.downloadImageButton.setTag(position);
            viewHolder.downloadImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {

                    AnimationUtils.bounceView(view);
                    // The position is read from the tag at click time.
                    final int position = (int) view.getTag();


                    // Start only when the episode is neither downloaded nor downloading; a
                    // finished or running download opens the cancel confirmation instead.
                    if (!episodes.get(position).isDownloaded() && !episodes.get(position).isDownloading()) {

                        // On API 23 and above without storage write permission, no download
                        // starts; the host is asked for write and read permission, and the user
                        // has to tap again.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Utils.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            final String[] INITIAL_PERMS = {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                            };
                            if (listUpdater != null) {

                                listUpdater.requestPermission(INITIAL_PERMS);
                            }


                        } else {

                            // Runs 250 ms later on the main thread, and the episode is looked up
                            // by index when the task runs, not when the button was tapped.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Passing this adapter as the callback routes the download's
                                    // events to the DownloadProgressCallback methods at the end of
                                    // this class.
                                    downloadManager.startDownload(episodes.get(position), getContext().getString(R.string.downloading), EpisodesListAdapter.this);
                                    // The downloading flag is set so the next getView shows the
                                    // progress bar and the next tap offers cancel.
                                    episodes.get(position).setDownloading(true);
                                    notifyDataSetChanged();
                                    if (listUpdater != null) {

                                       listUpdater.refreshList();
                                    }
                                }
                            }, 250);
                        }

                    } else {

                        // The first listener handles confirmation: it cancels by URL and resets
                        // the downloaded, downloading, percent and local path fields. The second
                        // listener does nothing.
                        AppErrorsManager.showSuccessDialog(mActivity, mActivity.getString(R.string.are_you_sure_to_cancel_download), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                downloadManager.cancelDownload(episodes.get(position).getUrl());
                                episodes.get(position).setDownloaded(false);
                                episodes.get(position).setDownloading(false);
                                episodes.get(position).setDownloadedPercent(0);
                                episodes.get(position).setLocalUrl(null);
                                // In the My Downloads list the cancelled episode is removed, so
                                // its row disappears once the adapter is notified.
                                if (isMyDownloads) {
                                    episodes.remove(position);
                                }
                                notifyDataSetChanged();
                                if (listUpdater != null) {

                                    listUpdater.refreshList();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                    }
                }
            });

            viewHolder.favoriteImageButton.setTag(position);
            viewHolder.favoriteImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Without a current user the tap opens LoginActivity; the bounce and any
                    // favorite change happen only for a signed-in user.
                    User user = AppUser.getCurrentUser();
                    if (user != null) {
                        AnimationUtils.bounceView(view);
                        final int position = (int) view.getTag();
                        if (episodes.get(position).isInFavorite() == 1) {

                            // The server call has a null callback, and the local flag is set and
                            // saved at once without waiting for its result.
                            connectionManager.removeFromFavorite(episodes.get(position).getEpisodeId(), null);
                            episodes.get(position).setInFavorite(0).save();

                            // In the My Favorites list, unfavoriting removes the row at once and
                            // tells the list at once; the empty-state refresh runs 200 ms later.
                            if (isMyFavorites) {

                                episodes.remove(position);
                                notifyDataSetChanged();
                            }


                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                    if (listUpdater != null) {

                                        listUpdater.refreshList();
                                    }
                                }
                            },200);
                        } else {
                            // Adding follows the same steps as removing but never removes a row;
                            // the adapter and host refresh 200 ms later.
                            connectionManager.addToFavorite(episodes.get(position).getEpisodeId(), null);
                            episodes.get(position).setInFavorite(1).save();


                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                    if (listUpdater != null) {

                                        listUpdater.refreshList();
                                    }
                                }
                            }, 200);

                        }
                    } else {

                        // FLAG_ACTIVITY_NEW_TASK is needed because getContext() returns the
                        // application context given to the superclass, not an Activity.
                        getContext().startActivity(new Intent(getContext(), LoginActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                }
            });
        }

        return convertView;
    }

    /**
     * Looks up a row's child views once, when it is first inflated, and applies the app typeface
     * to the text views. Only shortDescriptionTextView is null-checked, so the other views must
     * exist in item_episode.
     */
    public static class ItemPlaceHolder {

        final Typeface typeface;
        final ImageView listenIndicatorImageView;
        final ImageButton downloadImageButton;
        final RelativeLayout downloadButtonLayout;
        final ImageButton favoriteImageButton;
        final TextView titleTextView;
        final TextView shortDescriptionTextView;
        final TextView downloadsCount;
        final TextView favoritesCount;
        final TextView listensCount;
        final TextView lastEpisodeDateTextView;
        final CircularProgressBar downloadProgressBar;

        public ItemPlaceHolder(View v) {
            typeface = Utils.getAppTextTypeFace(v.getContext());
            listenIndicatorImageView = (ImageView) v.findViewById(R.id.listenIndicatorImageView);
            downloadImageButton = (ImageButton) v.findViewById(R.id.downloadImageButton);
            downloadButtonLayout = (RelativeLayout) v.findViewById(R.id.downloadButtonLayout);
            favoriteImageButton = (ImageButton) v.findViewById(R.id.favoriteImageButton);
            titleTextView = (TextView) v.findViewById(R.id.titleTextView);
            shortDescriptionTextView = (TextView) v.findViewById(R.id.shortDescriptionTextView);
            downloadsCount = (TextView) v.findViewById(R.id.downloadsCount);
            favoritesCount = (TextView) v.findViewById(R.id.favoritesCount);
            listensCount = (TextView) v.findViewById(R.id.listensCount);
            lastEpisodeDateTextView = (TextView) v.findViewById(R.id.lastEpisodeDateTextView);
            downloadProgressBar = (CircularProgressBar) v.findViewById(R.id.downloadProgressBar);
            titleTextView.setTypeface(typeface);

            if (shortDescriptionTextView != null)
                shortDescriptionTextView.setTypeface(typeface);
            downloadsCount.setTypeface(typeface);
            favoritesCount.setTypeface(typeface);
            listensCount.setTypeface(typeface);
            lastEpisodeDateTextView.setTypeface(typeface);
        }
    }

    /*******************
     * Notify Adapter
     *******************/

    private void updateList() {

        // With no ListUpdater nothing happens; otherwise the call is posted to the main looper and
        // is not made inline.
        if (listUpdater != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listUpdater.updateList();
                }
            });
        }
    }

    /**
     * Each of the four download callbacks ignores the URL and only asks the host to reload; none
     * of them touches the episode entries here.
     */
    @Override
    public void onDownloadStarted(String episodeUrl) {

        updateList();
    }


    @Override
    public void onDownloadProgressUpdate(String episodeUrl, int percent) {

        Log.d("Percent/adpater", (percent) + "k");
        Log.d("DownloadProgressUpdate", "call");
        // Kept only for the debug log in getView; new progress becomes visible when the host's
        // updateList refreshes the episodes' own percent.
        progress=percent;
        updateList();
    }

    @Override
    public void onDownloadCompleted(String episodeUrl) {

        updateList();
    }

    @Override
    public void onDownloadError(String episodeUrl, String error) {

        updateList();
    }
}
