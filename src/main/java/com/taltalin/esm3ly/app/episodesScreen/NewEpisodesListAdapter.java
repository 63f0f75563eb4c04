/*
 * Binds episode rows from the item_episode_new layout and handles each row's download and favorite
 * buttons. getView reuses the ItemPlaceHolder kept in the row's tag and fills its texts, counters,
 * progress bar and icons from the Episode at that position. It then wires click listeners that
 * read the row index back from the button tag. A download click asks the ListUpdater for storage
 * permission, starts a download after 250 ms, or, after a confirmation dialog, cancels it and
 * resets the episode's download fields. A favorite click toggles the state on the server and
 * locally, or opens the login screen when no user is signed in.
 */
package com.taltalin.esm3ly.app.episodesScreen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.core.managers.downloadManager.DownloadProgressCallback;
import com.taltalin.esm3ly.core.utils.AnimationUtils;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.utils.Utils;

import java.util.ArrayList;

/**
 * Passes itself to downloadManager.startDownload as the progress callback for every download
 * started from a row.
 */
public class NewEpisodesListAdapter extends EpisodesListAdapter implements DownloadProgressCallback {

    /**
     * Every argument is forwarded unchanged; isDownloadable is a string flag that getView compares
     * with "1", so it must not be null.
     */
    public NewEpisodesListAdapter(Activity activity, ArrayList<Episode> episodes, ListUpdater listUpdater, boolean isMyDownloads, boolean isMyFavorites, String isDownloadable){
        super(activity, episodes, listUpdater, isMyDownloads, isMyFavorites, isDownloadable);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        EpisodesListAdapter.ItemPlaceHolder mItemPlaceHolder;

        // A new row is inflated and its holder stored as the tag. A recycled row must carry an
        // ItemPlaceHolder tag, or the cast below fails.
        if(convertView == null){

            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_episode_new, parent, false);
            mItemPlaceHolder = new EpisodesListAdapter.ItemPlaceHolder(convertView);
            convertView.setTag(mItemPlaceHolder);

        }else{
            mItemPlaceHolder = (EpisodesListAdapter.ItemPlaceHolder)convertView.getTag();
        }

        Episode object = episodes.get(position);

        // For a null episode nothing is rebound, so a recycled row keeps the previous episode's
        // texts and listeners.
        if(object != null){

            if (object.getTitle() != null){
                // Html.fromHtml decodes entities and drops tags, and toString drops the styling
                // spans, so a title of "A &amp; <b>B</b>" shows as "A & B".
                mItemPlaceHolder.titleTextView.setText(Html.fromHtml(object.getTitle()).toString());
            }
            else {
                mItemPlaceHolder.titleTextView.setText("");
            }

            if (object.getDescription() != null){
                // The row shows the podcast name, not the description, yet only when a description
                // is present; with a null description the line is left empty.
                mItemPlaceHolder.shortDescriptionTextView.setText(object.getPodcastName());
            }
            else {
                mItemPlaceHolder.shortDescriptionTextView.setText("");
            }
            mItemPlaceHolder.favoritesCount.setText(object.getFavorites());
            mItemPlaceHolder.downloadsCount.setText(object.getDownloadsCount());
            mItemPlaceHolder.listensCount.setText(object.getListensCount());
            mItemPlaceHolder.lastEpisodeDateTextView.setText(object.getDate());

            // The bar shows while downloading, or when a download stopped partway; for example,
            // not downloaded at 40 percent shows the bar at 40. A finished download hides the bar
            // and resets it to 0. Only the alpha fades over 300 ms, so the hidden bar still takes
            // up its space.
            if (object.isDownloading() || (!object.isDownloaded() && object.getDownloadedPercent() > 0) ){
                mItemPlaceHolder.downloadProgressBar.animate().alpha(1f).setDuration(300);
                mItemPlaceHolder.downloadProgressBar.setProgress(object.getDownloadedPercent());
            }
            else{
                mItemPlaceHolder.downloadProgressBar.animate().alpha(0f).setDuration(300);
                mItemPlaceHolder.downloadProgressBar.setProgress(0);
            }

            int downloadIcon = object.isDownloaded() ? R.drawable.ic_download_full : R.drawable.ic_menu_my_downloads;
            // Only the value 1 counts as a favorite; any other number shows the empty heart.
            int favoriteIcon = object.isInFavorite() == 1 ? R.drawable.ic_favorite_fill : R.drawable.ic_favorite_empty;

            // The button shows when the whole adapter is flagged downloadable with "1" or when
            // this episode is downloadable by itself.
            if (downloadable.equals("1") || object.isDownloadable()){
                mItemPlaceHolder.downloadButtonLayout.setVisibility(View.VISIBLE);
            }
            else {
                mItemPlaceHolder.downloadButtonLayout.setVisibility(View.GONE);
            }

            imageLoader.DisplayImage(object.getPodcastImageUrl(), mItemPlaceHolder.listenIndicatorImageView, R.drawable.empty_image);
            imageLoader.DisplayImage(downloadIcon, mItemPlaceHolder.downloadImageButton, R.drawable.ic_menu_my_downloads, null);
            imageLoader.DisplayImage(favoriteIcon, mItemPlaceHolder.favoriteImageButton, R.drawable.ic_favorite_empty, null);

            // The row index is written into the tag on every bind, so a click on a recycled row
            // reads the position it was last bound to.
            mItemPlaceHolder.downloadImageButton.setTag(position);
            mItemPlaceHolder.downloadImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AnimationUtils.bounceView(v);

                    final int position = (int)v.getTag();

                    // An episode that is neither downloaded nor downloading starts a download. A
                    // finished or running download goes to the cancel confirmation.
                    if ( !episodes.get(position).isDownloaded() && !episodes.get(position).isDownloading()){

                        // Runtime storage permission exists only from API 23. Without it, this tap
                        // asks the ListUpdater for write and read access and starts nothing, so
                        // the user has to tap again after granting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.checkPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            String[] INITIAL_PERMS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE };
                            if (listUpdater != null) listUpdater.requestPermission(INITIAL_PERMS);
                        }
                        else{

                            // The download starts 250 ms later on the main thread using the
                            // position captured now, so the list must not shift in between.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    downloadManager.startDownload(episodes.get(position), getContext().getString(R.string.downloading), NewEpisodesListAdapter.this);
                                    // Marking the episode as downloading makes the next bind show
                                    // the progress bar and sends a second tap to the cancel
                                    // branch.
                                    episodes.get(position).setDownloading(true);
                                    notifyDataSetChanged();
                                    Log.d("startdownload", "1");
                                    if (listUpdater != null) listUpdater.refreshList();
                                }
                            }, 250);
                        }
                    }
                    else{

                        // Only the positive button acts: it cancels by URL and clears every
                        // download field, so the row rebinds with the plain icon and a hidden bar.
                        AppErrorsManager.showSuccessDialog(mActivity, mActivity.getString(R.string.are_you_sure_to_cancel_download),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        downloadManager.cancelDownload(episodes.get(position).getUrl());
                                        episodes.get(position).setDownloaded(false);
                                        episodes.get(position).setDownloading(false);
                                        episodes.get(position).setDownloadedPercent(0);
                                        episodes.get(position).setLocalUrl(null);

                                        // On the downloads screen a cancelled episode no longer
                                        // belongs in the list, so it is removed before
                                        // notifyDataSetChanged rebinds the rows.
                                        if (isMyDownloads){

                                            episodes.remove(position);
                                        }
                                        notifyDataSetChanged();
                                        if (listUpdater != null) listUpdater.refreshList();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                    }
                }
            });

            mItemPlaceHolder.favoriteImageButton.setTag(position);
            mItemPlaceHolder.favoriteImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Favorites need a signed-in user; with none, the login screen opens instead.
                    final User mCurrentAppUser = AppUser.getCurrentUser();

                    if (mCurrentAppUser != null){

                        AnimationUtils.bounceView(v);

                        int position = (int)v.getTag();

                        if (episodes.get(position).isInFavorite() == 1){

                            // The server call passes a null callback, and the local flag is
                            // changed and saved at once without waiting for the server's answer.
                            connectionManager.removeFromFavorite(episodes.get(position).getEpisodeId(), null);
                            episodes.get(position).setInFavorite(0).save();
                            // In the favorites list an unfavorited episode is removed and the
                            // list told at once; the empty-state refresh waits 200 ms for the
                            // bounce animation.
                            if (isMyFavorites) {
                                episodes.remove(position);
                                notifyDataSetChanged();
                            }

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    notifyDataSetChanged();
                                    if (listUpdater != null) listUpdater.refreshList();
                                }
                            }, 200);
                        }
                        else{

                            // Same as removal: the server is told with no callback, the flag is
                            // saved locally, and the list is refreshed 200 ms later.
                            connectionManager.addToFavorite(episodes.get(position).getEpisodeId(), null);
                            episodes.get(position).setInFavorite(1).save();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    notifyDataSetChanged();
                                    if (listUpdater != null) listUpdater.refreshList();
                                }
                            }, 200);
                        }

                    }
                    else{

                        // FLAG_ACTIVITY_NEW_TASK is needed because getContext may not be an
                        // Activity, and starting an activity from a non-Activity context requires
                        // it.
                        getContext().startActivity(new Intent(getContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            });
        }

        return convertView;
    }
}
