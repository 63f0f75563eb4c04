/*
 * Handles DownloadManager completion broadcasts. It looks up the Episode, or failing that the Ad,
 * whose saved download id matches the finished download. The match is marked downloaded, given a
 * local file path and saved. For episodes only, AppDownloadManager then notifies its registered
 * callbacks, keyed by the episode URL.
 */
package com.taltalin.esm3ly.core.broadcastReceiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltalin.esm3ly.app.episodesScreen.Ad;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.core.managers.downloadManager.AppDownloadManager;
import com.taltalin.esm3ly.core.managers.downloadManager.DownloadsUtils;
import com.taltalin.lzeezamoduleflux.utils.Utils;

import java.util.List;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null)
            return;

        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

            // Defaults to -1 when the extra is missing, which matches no record unless one stores
            // -1.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            List<Episode> episodes = Episode.find(Episode.class, "download_id = ?", String.valueOf(downloadId));
            if (episodes != null && episodes.size() > 0) {
                // Only the first matching episode is updated.
                Episode episode = episodes.get(0);
                episode.setDownloaded(true);
                episode.setDownloading(false);
                // Resetting the id to 0 stops later broadcasts for this id from matching the
                // record again.
                episode.setDownloadId(0);
                // The local path is rebuilt from the URL after removeUnwantedChars, so it must
                // match the name the file was saved under.
                episode.setLocalUrl(DownloadsUtils.getDownloadFileDirectory(Utils.removeUnwantedChars(episode.getUrl())).getPath());
                episode.save();

                AppDownloadManager downloadManager = AppDownloadManager.getInstance(context);
                downloadManager.sendCompleteToAllCallbacks(episode.getUrl());

            } else {
                // Ads are searched only when no episode matched, and no callbacks are notified for
                // them.
                List<Ad> ads = Ad.find(Ad.class, "download_id = ?", String.valueOf(downloadId));
                if (ads != null && ads.size() > 0) {
                    Ad ad = ads.get(0);
                    ad.setDownloaded(true);
                    ad.setDownloading(false);
                    ad.setDownloadId(0);
                    ad.setLocalUrl(DownloadsUtils.getAdDownloadFileDirectory(Utils.removeUnwantedChars(ad.getUrl())).getPath());
                    ad.save();
                }
            }
        }
    }

}
