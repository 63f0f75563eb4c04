/*
 * Binds Episode objects to car-mode rows and turns download-manager callbacks into list refreshes.
 * The list handed to the constructor is the one CarEpisodesActivity fills through getEpisodes, and
 * getCount, getItem and getView all read that field. Each download callback is posted to a
 * main-looper Handler that calls the ListUpdater, so the refresh runs on the UI thread whichever
 * thread reported the download.
 */
package com.taltalin.esm3ly.app.carModeScreen;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.app.episodesScreen.ListUpdater;
import com.taltalin.esm3ly.core.managers.downloadManager.DownloadProgressCallback;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoader;
import com.taltalin.lzeezamoduleflux.utils.imageLoader.AppImageLoaderUniversal;

import java.util.ArrayList;

/**
 * This is episodes_list Adapter class
 */
public class EpisodesCarListAdapter extends ArrayAdapter<Episode> implements DownloadProgressCallback {
    private final AppImageLoader imageLoader;
    private ArrayList<Episode> episodes;
    private ListUpdater listUpdater;
    private Handler handler;

    public EpisodesCarListAdapter(Context context, ArrayList<Episode> episodes, ListUpdater listUpdater) {
        // The layout given here is used only by ArrayAdapter's own getView, which the getView
        // below replaces with item_episode_car rows.
        super(context, R.layout.layout_list_items, episodes);
        this.episodes = episodes;
        this.imageLoader = AppImageLoaderUniversal.getInstance(context);
        this.listUpdater = listUpdater;
        // Bound to the main looper so that the Runnable posted by updateList runs on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int getCount() {
        // Counts come from the episodes field, not from ArrayAdapter's internal list.
        return episodes.size();
    }

    @Override
    public Episode getItem(int position) {
        return episodes.get(position);
    }

    /**
     * Returns the live list, not a copy: CarEpisodesActivity clears and refills it and hands it to
     * PlayService.
     */
    public ArrayList<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(ArrayList<Episode> episodes) {
        this.episodes = episodes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ItemPlaceHolder holder;
        // Rows are inflated once and then recycled; the holder kept in the tag avoids repeated
        // findViewById calls.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.item_episode_car, parent, false);
            holder = new ItemPlaceHolder(row);
            row.setTag(holder);
        } else
            holder = (ItemPlaceHolder) row.getTag();

        Episode episode = episodes.get(position);
        if (episode != null) {
            // Html.fromHtml strips markup from the title and description. Null fields become empty
            // text so a recycled row doesn't keep the previous episode's text.
            if (episode.getTitle() != null)
                holder.titleTextView.setText(Html.fromHtml(episode.getTitle()).toString());
            else
                holder.titleTextView.setText("");
            if (episode.getDescription() != null)
                holder.shortDescriptionTextView.setText(Html.fromHtml(episode.getDescription()).toString());
            else
                holder.shortDescriptionTextView.setText("");
            // Passes empty_image as the fallback drawable for the podcast image.
            imageLoader.DisplayImage(episode.getPodcastImageUrl(), holder.podcastImageView, R.drawable.empty_image, null);
        }
        return row;
    }


    /**
     * Every callback below posts one refresh, so a stream of progress updates means one database
     * reread per update in CarEpisodesActivity.updateList.
     */
    private void updateList() {
        if (listUpdater != null) handler.post(new Runnable() {
            @Override
            public void run() {
                listUpdater.updateList();
            }
        });
    }

    @Override
    public void onDownloadStarted(String url) {
        updateList();
    }

    @Override
    public void onDownloadProgressUpdate(String url, int progress) {
        updateList();
    }

    @Override
    public void onDownloadCompleted(String url) {
        updateList();
    }

    @Override
    public void onDownloadError(String url, String error) {
        updateList();
    }


    /**
     * Place Holders for List View
     */
    public static class ItemPlaceHolder {
        final ImageView podcastImageView;
        final TextView titleTextView;
        final TextView shortDescriptionTextView;
        final Typeface typeface;

        public ItemPlaceHolder(View v) {
            // The app typeface is loaded and applied once per inflated row, not on every bind.
            typeface = Utils.getAppTextTypeFace(v.getContext());
            podcastImageView = (ImageView) v.findViewById(R.id.podcastImageView);
            titleTextView = (TextView) v.findViewById(R.id.titleTextView);
            shortDescriptionTextView = (TextView) v.findViewById(R.id.shortDescriptionTextView);
            titleTextView.setTypeface(typeface);
            shortDescriptionTextView.setTypeface(typeface);
        }

    }
}
