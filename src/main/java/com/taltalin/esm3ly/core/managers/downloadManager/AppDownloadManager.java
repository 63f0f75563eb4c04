/*
 * Queues episode and ad downloads with the system DownloadManager, saves each download id and
 * state on the Episode or Ad row, and reports episode progress to screens. startDownload can
 * register a callback keyed by episode URL, enqueues the request, marks the row downloading and
 * starts one shared timer. Every second that timer loads episode rows with a nonzero download_id,
 * asks the system for their status, writes the percent back and notifies callbacks, resetting rows
 * whose download failed. Completion is reported only when sendCompleteToAllCallbacks is called,
 * which also drops that URL's callbacks. Ads are queued and saved but not polled.
 */
package com.taltalin.esm3ly.core.managers.downloadManager;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.taltalin.esm3ly.app.episodesScreen.Ad;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton class that handles main downloading operations, initializes the
 * downloader and stores the download status of episodes and ads in the database,
 * where it is accessible from the app's fragments / screens.
 *
 * Call getInstance (Context) to get the single instance of this class.
 * Make sure to remove all current download file progress callbacks
 *          when a screen / fragment / activity is destroyed.
 */
public class AppDownloadManager {

    //region Fields
    private static AppDownloadManager instance;
    //endregion

    //region Fields
    private DownloadManager mDownloadManager;
    /**
     * Context from the first getInstance call, used to read the wifiOnly preference and to build
     * connection managers.
     */
    private Context mContext;
    /**
     * Null until runUpdater first runs and reset to null by cancelUpdater, because a cancelled
     * Timer cannot take new tasks.
     */
    private Timer mTimer;
    /**
     * Keeps runUpdater from scheduling a second repeating task while one is already on the timer.
     */
    private boolean isTimerRunning;
    // Screens add and remove callbacks on the main thread while the timer thread reads them.
    private ConcurrentHashMap<String, List<DownloadProgressCallback>> mProgressCallbackHashMap;
    /**
     * Most recently added callback; the timer also sends it the percent of each downloading
     * episode whose row it finds, whatever that episode's URL.
     */
    DownloadProgressCallback mLastProgressCallback;
    //endregion

    private AppDownloadManager (Context pContext) {

        mContext = pContext;
        mProgressCallbackHashMap = new ConcurrentHashMap<>();
        mDownloadManager = (DownloadManager) pContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The first call builds the instance with its context; later calls return that instance and
     * ignore the context passed.
     */
    public static AppDownloadManager getInstance (Context pContext) {

        if (AppDownloadManager.instance == null) {
            AppDownloadManager.instance = new AppDownloadManager(pContext);
        }

        return AppDownloadManager.instance;
    }

    /**
     * Does nothing for a null ad, an ad without a URL, or one whose file is already complete or
     * whose download is pending or running; otherwise saves it in the ads directory under the
     * cleaned URL plus .mp3.
     */
    public void startDownloadAd (final Ad ad) {

        if (ad != null && ad.getUrl() != null && !DownloadsUtils.isDownloadedAd(ad.getUrl(), mDownloadManager)
                && !DownloadsUtils.isDownloadingAd(ad.getUrl(), mDownloadManager)) {

            final String fileName = Utils.removeUnwantedChars(ad.getUrl());
            final Uri downloadUri = Uri.parse(ad.getUrl());

            DownloadManager.Request request = new DownloadManager.Request(
                    downloadUri);

            // The wifiOnly preference limits the download to Wi-Fi; otherwise mobile data is
            // allowed too.
            if (AppPreferences.getBoolean(mContext, "wifiOnly")) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
            } else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            }

            // Ad downloads show no system notification, unlike episode downloads, which set a
            // title and description.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            // Roaming is refused whatever the preference says.
            request.setAllowedOverRoaming(false);

            request.setDestinationUri(Uri.fromFile(DownloadsUtils.getAdDownloadFileDirectory(fileName)));

            // The returned id is what later status queries filter on.
            final Long downloadId = mDownloadManager.enqueue(request);

            // Store ref in DB
            {
                // Marks the row as downloading at 0 percent with an empty local path, so the
                // pre-checks treat it as in progress while the system reports it pending or
                // running.
                ad.setDownloadId(downloadId);

                ad.setDownloaded(false);
                ad.setDownloading(true);
                ad.setLocalUrl("");
                ad.setDownloadedPercent(0);
                ad.save();
            }
        }
    }

    /**
     * Registers the callback before starting so it gets onDownloadStarted; the callback stays
     * registered even when the episode is already downloading or downloaded and nothing new is
     * queued.
     */
    public void startDownload (final Episode episode, String podcastName, DownloadProgressCallback mCallback) {

        //download starts from here to add to listener
        Log.d("startdownload", "2");
        addDownloadProgressCallback(episode.getUrl(), mCallback);

        Log.d("url", episode.getUrl());
        startDownload(episode, podcastName);
    }

    public void startDownload (final Episode episode, String podcastName) {

        Log.d("startdownload", "3");
        // Skips queuing for a null episode, a missing URL, or a file that is downloading or
        // already complete.
        if (episode != null &&
                episode.getUrl() != null && !DownloadsUtils.isDownloading(episode.getUrl(), mDownloadManager) &&
                !DownloadsUtils.isDownloaded(episode.getUrl(), mDownloadManager)) {

            final String fileName = Utils.removeUnwantedChars(episode.getUrl());
            Log.d("fileNameurl", fileName + "k");
            final Uri downloadUri = Uri.parse(episode.getUrl());
            Log.d("downloadUri", downloadUri + "k");

            DownloadManager.Request request = new DownloadManager.Request(
                    downloadUri);

            if (AppPreferences.getBoolean(mContext, "wifiOnly")) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
            } else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            }

            request.setAllowedOverRoaming(false);

            // Podcast name and episode title label the system's download notification.
            request.setTitle(podcastName);
            request.setDescription(episode.getTitle());
            request.setDestinationUri(Uri.fromFile(DownloadsUtils.getDownloadFileDirectory(fileName)));

            final Long downloadId = mDownloadManager.enqueue(request);
            Log.d("downloadUri", downloadId + "k");

            // Reports the download to the server through a fresh connection manager each time,
            // before the row is saved.
            ConnectionManagerProvider.getNewConnectionManager(mContext).sendDownloadFlag(episode.getEpisodeId());
            // Store ref in DB
            {
                // Marks the row as in progress; its nonzero download id is what puts it into the
                // timer's query.
                episode.setDownloadId(downloadId);

                episode.setDownloaded(false);
                episode.setDownloading(true);
                episode.setLocalUrl("");
                episode.setDownloadedPercent(0);
                episode.save();

                if (mProgressCallbackHashMap.get(episode.getUrl()) != null) {
                    for (DownloadProgressCallback callback : mProgressCallbackHashMap.get(episode.getUrl())) {
                        if (callback != null) {
                            callback.onDownloadStarted(episode.getUrl());
                        }
                    }
                }
                // Starts polling if it is not already running.
                runUpdater();
            }

        }
    }

    /**
     * Calling it while the timer runs does nothing, so every start and every new callback can call
     * it.
     */
    private void runUpdater () {

        if (mTimer == null) {
            // A daemon timer thread does not keep the process alive on its own.
            mTimer = new Timer("DownloadProgressUpdater", true);
        }

        if (!isTimerRunning) {
            try {
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run () {


                        List<Episode> episodes = null;

                        // A failed database query cancels the timer; episodes stays null, so this
                        // tick ends without querying the system.
                        try {
                            episodes = Episode.find(Episode.class,
                                    "download_id != ?", String.valueOf(0));
                        } catch (final Exception e) {
                            cancelUpdater();
                        }

                        if (episodes != null && episodes.size() != 0) {

                            // Indexes of already downloaded episodes keep the default 0 in this
                            // array.
                            long[] ids;
                            ids = new long[episodes.size()];

                            for (int i = 0; i < episodes.size(); i++) {
                                if (!episodes.get(i).isDownloaded()) {
                                    ids[i] = episodes.get(i).getDownloadId();
                                }
                            }

                            final DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(ids);


                            // The cursor holds one row per id the system still knows, not one per
                            // episode.
                            Cursor cursor = mDownloadManager.query(q);
                            String downloadUrl;
                            int downloadStatus;
                            boolean isDownloading;
                            long downloadId;
                            int downloadedPercent;


                            if (cursor != null) {
                                while (cursor.moveToNext()) {

                                    downloadUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                                    downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                    isDownloading = false;
                                    // Pending and running count as downloading; paused and
                                    // successful rows are skipped, and only failed ones go to the
                                    // error path.
                                    if (downloadStatus == DownloadManager.STATUS_PENDING || downloadStatus == DownloadManager.STATUS_RUNNING) {
                                        isDownloading = true;
                                    }

                                    if (isDownloading) {
                                        downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                                        int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                        int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                        // Widened to long before multiplying so large files do not
                                        // overflow; for example 5,000,000 of 20,000,000 bytes
                                        // gives 25. A size not yet known (-1 or 0) gives 0.
                                        downloadedPercent = totalBytes > 0 ? (int) (100 * (long) downloadedBytes / (long) totalBytes) : 0;


                                        // Looks up the episode by the system id to save the
                                        // percent; reusing episodes does not affect the cursor
                                        // loop.
                                        episodes = Episode.find(Episode.class, "download_id = ?", String.valueOf(downloadId));
                                        if (episodes != null && episodes.size() > 0) {
                                            Episode episode = episodes.get(0);
                                            episode.setDownloadedPercent(downloadedPercent);
                                            Log.d("downloadUrl", downloadUrl + "k");
                                            Log.d("downloadedPercent", downloadedPercent + "k");
                                            episode.save();

                                            Log.d("Percent/downloaded", downloadedPercent + "k");

                                            // No callback has been registered yet when a download is started without one
                                            if (mLastProgressCallback != null) {
                                                mLastProgressCallback.onDownloadProgressUpdate(downloadUrl, downloadedPercent);
                                            }
                                            Log.d("ProgressUpdate", downloadedPercent + "k");
                                        }

                                        // Callbacks are found by the URI string the system
                                        // reports, so only those added under exactly that string
                                        // are notified.
                                        if (mProgressCallbackHashMap.get(downloadUrl) != null) {
                                            for (DownloadProgressCallback callback : mProgressCallbackHashMap.get(downloadUrl)) {
                                                if (callback != null && downloadedPercent <= 100) {
                                                    callback.onDownloadProgressUpdate(downloadUrl, downloadedPercent);
                                                    Log.d("Percent/Callback", downloadedPercent + "k");
                                                }
                                            }
                                        }

                                    } else {
                                        // A failed download resets the episode row with that URL
                                        // and alerts its callbacks; with the download id back at 0
                                        // that row drops out of later ticks.
                                        if (DownloadManager.STATUS_FAILED == downloadStatus) {
                                            sendErrorToAllCallbacks(downloadUrl, "Error Downloading The File!");
                                        }
                                    }
                                }

                                cursor.close();
                            }
                        }
                    }
                }, 0L, 1000L);

                // Set only after scheduling succeeds, so a later runUpdater call does not schedule
                // a second task.
                isTimerRunning = true;
            } catch (Exception e) {

                cancelUpdater();
            }
        }
    }

    /**
     * Notifies every callback for the URL, then removes the whole list, so callbacks added later
     * for the same URL start a new list; does nothing when none are registered.
     */
    public void sendCompleteToAllCallbacks (String downloadUrl) {

        if (mProgressCallbackHashMap.get(downloadUrl) != null) {
            for (DownloadProgressCallback callback : mProgressCallbackHashMap.get(downloadUrl)) {
                if (callback != null) {
                    callback.onDownloadCompleted(downloadUrl);

                }
            }
            mProgressCallbackHashMap.remove(downloadUrl);
        }
    }

    /**
     * Resets the first episode row with this URL to not downloaded with id 0, then notifies its
     * callbacks, which stay registered.
     */
    private void sendErrorToAllCallbacks (String downloadUrl, String errorMessage) {

        List<Episode> episodes = Episode.find(Episode.class, "url = ?", downloadUrl);
        if (episodes != null && episodes.size() > 0) {
            Episode episode = episodes.get(0);
            episode.setDownloaded(false);
            episode.setDownloading(false);
            episode.setDownloadId(0L);
            episode.setDownloadedPercent(0);
            episode.setLocalUrl("");
            episode.save();
        }


        if (mProgressCallbackHashMap.get(downloadUrl) != null) {
            for (DownloadProgressCallback callback : mProgressCallbackHashMap.get(downloadUrl)) {
                if (callback != null) {
                    callback.onDownloadError(downloadUrl, errorMessage);
                }
            }
        }
    }

    /**
     * Only acts while a task is scheduled; nulling the timer lets the next runUpdater build a new
     * one.
     */
    private void cancelUpdater () {

        if (mTimer != null && isTimerRunning) {
            mTimer.cancel();
            mTimer = null;
            isTimerRunning = false;
        }
    }

    /**
     * A null URL or callback is ignored. The list is created on first use, and adding the same
     * callback twice makes it be notified twice. It also becomes the most recent callback and
     * polling starts.
     */
    public void addDownloadProgressCallback (String episodeUrl, DownloadProgressCallback pCallback) {

        if (episodeUrl != null && pCallback != null) {
            mLastProgressCallback = pCallback;
            if (mProgressCallbackHashMap != null) {
                Log.d("CallbackHashMap",mProgressCallbackHashMap.get(episodeUrl)+"");
                if (mProgressCallbackHashMap.get(episodeUrl) == null) {

                    mProgressCallbackHashMap.put(episodeUrl, new CopyOnWriteArrayList<>());

                }
                mProgressCallbackHashMap.get(episodeUrl).add(pCallback);
            }

            runUpdater();
        }
    }

    /**
     * Removes one occurrence of the callback, and drops it as the most recent one; an empty list
     * stays in the map.
     */
    public void removeDownloadProgressCallback (String episodeUrl, DownloadProgressCallback pCallback) {

        if (episodeUrl != null && pCallback != null) {
            if (mLastProgressCallback == pCallback) {
                mLastProgressCallback = null;
            }
            if (mProgressCallbackHashMap != null && mProgressCallbackHashMap.get(episodeUrl) != null) {
                mProgressCallbackHashMap.get(episodeUrl).remove(pCallback);
            }
        }
    }

    /**
     * Does nothing when no episode has this URL. Otherwise removes the system download, deletes
     * the local file and resets the row; callbacks get no notice and stay registered.
     */
    public void cancelDownload (String episodeUrl) {

        List<Episode> episodes = Episode.find(Episode.class, "url = ?", episodeUrl);
        if (episodes != null && episodes.size() > 0) {
            Episode episode = episodes.get(0);
            mDownloadManager.remove(episode.getDownloadId());
            DownloadsUtils.deleteFile(episode.getUrl());
            episode.setDownloaded(false);
            episode.setDownloading(false);
            episode.setDownloadId(0L);
            episode.setDownloadedPercent(0);
            // Local path becomes null here, where the other resets use an empty string.
            episode.setLocalUrl(null);
            episode.save();
        }
    }

    public DownloadManager getDownloadManager () {

        return mDownloadManager;
    }
}
