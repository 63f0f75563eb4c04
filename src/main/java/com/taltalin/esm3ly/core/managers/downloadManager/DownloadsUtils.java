/*
 * Maps download URLs to local .mp3 paths and answers whether an episode or ad is on disk or still
 * being fetched. A file name is the URL passed through removeUnwantedChars plus the extension,
 * placed in the app base directory for episodes or the ads directory for ads. Download state comes
 * from the system DownloadManager, queried by the id stored on the first Episode or Ad row with
 * that URL.
 */
package com.taltalin.esm3ly.core.managers.downloadManager;

import android.app.DownloadManager;
import android.database.Cursor;

import com.taltalin.esm3ly.app.episodesScreen.Ad;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.lzeezamoduleflux.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * Class That holds static methods used by download classes to handle different
 * downloading operations.
 * Methods include file download check, check if file currently exists,
 * deleting file when download is cancelled,
 * and getting our created directory for the save downloads.
 */
public class DownloadsUtils {

    /**
     * Appended to every download file name, for episodes and ads alike, whatever the real media
     * type.
     */
    public static final String File_Extension = ".mp3";

    /**
     * True only when the target file exists and the system reports no pending or running download
     * for it, so a partly written file counts as not downloaded.
     */
    public static boolean isDownloaded (String episodeUrl, DownloadManager downloadManager) {

        boolean result = false;

        if (episodeUrl != null) {
            result = getDownloadFileDirectory(Utils.removeUnwantedChars(episodeUrl)).exists();
            result = result && !isDownloading(episodeUrl, downloadManager);
        }

        return result;
    }

    public static boolean isDownloadedAd (String adUrl, DownloadManager downloadManager) {

        boolean result = false;

        if (adUrl != null) {
            result = getAdDownloadFileDirectory(Utils.removeUnwantedChars(adUrl)).exists();
            result = result && !isDownloadingAd(adUrl, downloadManager);
        }

        return result;
    }

    /**
     * Returns false when there is no row, the stored id is 0, or the system no longer knows the
     * id; only pending and running count, so paused or failed downloads return false.
     */
    public static boolean isDownloading (String episodeUrl, DownloadManager downloadManager) {

        boolean result = false;

        if (episodeUrl != null && downloadManager != null) {
            List<Episode> episodes = Episode.find(Episode.class, "url = ?", episodeUrl );
            if (episodes != null && episodes.size() > 0) {
                long downloadId = episodes.get(0).getDownloadId();
                if (downloadId != 0) {

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    Cursor c = downloadManager.query(q);

                    if (c.moveToFirst()) {
                        int downloadStatus = c.getInt(c.getColumnIndex(
                                DownloadManager.COLUMN_STATUS));

                        result = (downloadStatus == DownloadManager.STATUS_PENDING
                                || downloadStatus == DownloadManager.STATUS_RUNNING);
                    }
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Same check as isDownloading but against the Ad table.
     */
    public static boolean isDownloadingAd (String adUrl, DownloadManager downloadManager) {

        boolean result = false;

        if (adUrl != null && downloadManager != null) {
            List<Ad> ads = Ad.find(Ad.class, "url = ?", adUrl );
            if (ads != null && ads.size() > 0) {
                long downloadId = ads.get(0).getDownloadId();
                if (downloadId != 0) {

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    Cursor c = downloadManager.query(q);

                    if (c.moveToFirst()) {
                        int downloadStatus = c.getInt(c.getColumnIndex(
                                DownloadManager.COLUMN_STATUS));

                        result = (downloadStatus == DownloadManager.STATUS_PENDING
                                || downloadStatus == DownloadManager.STATUS_RUNNING);
                    }
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Deletes only an episode file, not an ad file; false when the URL is null, no regular file is
     * there, or the delete fails.
     */
    public static boolean deleteFile (String episodeUrl) {

        boolean result = false;

        if (episodeUrl != null) {

            final File file = getDownloadFileDirectory(Utils.removeUnwantedChars(episodeUrl));

            if (file.exists() && file.isFile()) {
                if (file.delete()) {
                    result = true;
                }
            }
        }

        return result;
    }

    public static File getDownloadFileDirectory () {

        return new File(Utils.getAppBaseDirectory());
    }

    /**
     * Callers pass the URL already run through removeUnwantedChars; the result is that name plus
     * .mp3 in the app base directory, whether or not it exists.
     */
    public static File getDownloadFileDirectory (String url) {

        return new File(Utils.getAppBaseDirectory(), url + File_Extension);
    }

    public static File getAdDownloadFileDirectory (String url) {

        return new File(Utils.getAppAdsDirectory(), url + File_Extension);
    }
}
