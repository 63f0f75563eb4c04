/*
 * Runs podcast episode playback in a started and bindable Android service that takes commands as
 * intents whose actions are the constants below. It reports state back through broadcasts with the
 * same action strings, each carrying the current episode or a placeholder. One MediaPlayer plays
 * the track, and three more play an ad break of start jingle, ad and end jingle; all four share
 * the listener callbacks below, which tell them apart by audio session id 1 to 4. A timer that
 * fires once a second reports the track's position and looks up ads keyed by second in the
 * episode's advertisements JSON; the track fades out for a break and fades back in after it. The
 * playing episode's progress is saved to the local episode record and handed to the connection
 * manager whenever the track is reset or changed.
 */
package com.taltalin.esm3ly.core.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.StartPointActivity;
import com.taltalin.esm3ly.app.episodesScreen.Ad;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.core.callbacks.GetEpisodesCallback;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.managers.downloadManager.AppDownloadManager;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PlayService extends Service implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        AudioManager.OnAudioFocusChangeListener{

    /**
     * The actions serve both directions. PLAY, PAUSE, NEXT, PREVIOUS, EXIT and
     * PREPARE_LAST_EPISODE_FOR_PANEL are handled by onStartCommand and are also broadcast as
     * results. PREPARING, BUFFERING, TIME_UPDATE and ERROR are only broadcast, and the rest are
     * only accepted as commands.
     */
    public static final String ACTION_PLAY = "com.taltalin.esm3ly.ACTION_PLAY";
    public static final String ACTION_PREPARING = "com.taltalin.esm3ly.ACTION_PREPARING";
    public static final String ACTION_PLAY_NEW_LIST = "com.taltalin.esm3ly.ACTION_PLAY_NEW_LIST";
    public static final String ACTION_PAUSE = "com.taltalin.esm3ly.ACTION_PAUSE";
    public static final String ACTION_BUFFERING = "com.taltalin.esm3ly.ACTION_BUFFERING";
    public static final String ACTION_NEXT = "com.taltalin.esm3ly.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "com.taltalin.esm3ly.ACTION_PREVIOUS";
    public static final String ACTION_EXIT = "com.taltalin.esm3ly.ACTION_EXIT";
    public static final String ACTION_SEEK_TO = "com.taltalin.esm3ly.ACTION_SEEK_TO";
    public static final String ACTION_TIME_UPDATE = "com.taltalin.esm3ly.ACTION_TIME_UPDATE";
    public static final String ACTION_GET_INFO = "com.taltalin.esm3ly.ACTION_GET_INFO";
    public static final String ACTION_ERROR = "com.taltalin.esm3ly.ACTION_ERROR";
    public static final String ACTION_PLAY_NEXT = "com.taltalin.esm3ly.ACTION_PLAY_NEXT";
    public static final String ACTION_ADD_TO_LIST = "com.taltalin.esm3ly.ACTION_ADD_TO_LIST";
    public static final String ACTION_PREPARE_LAST_EPISODE_FOR_PANEL = "com.taltalin.esm3ly.ACTION_prepareLastEpisodeForPanel";

    /**
     * Returned to every bound client; its getService hands back this instance, so clients can call
     * public methods such as isTrackPlaying directly.
     */
    private final IBinder playBinder = new PlayBinder();

    // Notification
    private NotificationManager notificationManager;

    /**
     * Both startForeground and notify use this id, so the playing and paused variants replace each
     * other in one notification, and cancelNotification removes either.
     */
    private static final int NOTIFICATION_ID = 15;

    // Meida players
    private MediaPlayer mediaPlayer;
    /**
     * The ad break players: adStartMediaPlayer plays the bundled ad_start.mp3 jingle,
     * adsMediaPlayer plays the ad itself and adEndMediaPlayer plays the bundled ad_end.mp3; each
     * is built by its init method and released by resetAds.
     */
    private MediaPlayer adsMediaPlayer;
    private MediaPlayer adStartMediaPlayer;
    private MediaPlayer adEndMediaPlayer;

    /**
     * Track state: Init means a player with listeners exists, and Prepared means onPrepared has
     * run for the current episode. Playing and Paused are set together by play, pause and the
     * fades; Paused also stays true after completion and after the fade-out before an ad.
     */
    private boolean isTrackInit;
    private boolean isTrackPrepared;
    private boolean isTrackPlaying;
    private boolean isTrackPaused;

    /**
     * Ad break state, one group per ad player, mirroring the track flags; resetAds clears all
     * groups together, and play checks the Paused flags in the order start, ad, end to resume
     * whichever part was interrupted.
     */
    private boolean isAdStartInit;
    private boolean isAdStartPrepared;
    private boolean isAdStartPlaying;
    private boolean isAdStartPaused;

    private boolean isAdEndInit;
    private boolean isAdEndPrepared;
    private boolean isAdEndPlaying;
    private boolean isAdEndPaused;

    private boolean isAdInit;
    private boolean isAdPrepared;
    private boolean isAdPlaying;
    private boolean isAdPaused;

    // WiFi lock
    private WifiManager.WifiLock wifiLock;

    // Media player timer (progress updater)
    private Timer mTimer;
    /**
     * Keeps runUpdater from scheduling a second task on the same Timer; cancelUpdater clears it.
     */
    private boolean isTimerRunning;

    // Notification request codes
    private static final int REQUEST_CODE_PLAY = 20;
    /**
     * Each notification action has its own request code, which keeps its PendingIntent apart from
     * the others when FLAG_UPDATE_CURRENT refreshes them.
     */
    private static final int REQUEST_CODE_PAUSE = 21;
    private static final int REQUEST_CODE_NEXT = 22;
    private static final int REQUEST_CODE_EXIT = 24;

    /**
     * Play queue: null until a list is handed in or restored by playOrPause, and indexed by
     * playingPosition throughout, including in every broadcast.
     */
    private List<Episode> mEpisodes;

    /**
     * Index of the current episode within mEpisodes, which after a restore is a position inside
     * the loaded page rather than within the podcast's whole list.
     */
    private int playingPosition = 0;

    // Start of the page restored by playOrPause (0 for a list handed in whole), which ACTION_EXIT
    // adds back to playingPosition.
    private int restoredPageStart = 0;

    /**
     * Fresh copy of the playing episode, read from the local store when its track is started; the
     * notification and onPrepared take its title, progress and advertisements from it.
     */
    private Episode currentEpisode;

    /**
     * Ad timetable parsed in onPrepared and read by adsWatcher on the timer thread; resetPlayer
     * clears it, and so does the end of the end jingle.
     */
    private JSONObject advertisements;
    /**
     * The ad picked by adsWatcher, used by initAd when the break reaches the ad.
     */
    private Ad ad;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

         /*
         *  Requesting audio focus
         */
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once per service creation with this service as the listener, so later
        // losses and gains reach onAudioFocusChange.
        audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return playBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // An action that matches none of the constants does nothing; every path returns
            // START_NOT_STICKY, so the system does not recreate the service after killing it.
            String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {

                /*
                 * Playing or pausing
                 */
                playOrPause();

            } else if (ACTION_PLAY_NEW_LIST.equals(action)) {

                /*
                 * Playing new list of episodes
                 */
                List<Episode> newListOfEpisodes = intent.getParcelableArrayListExtra("newListOfEpisodes");
                // The playing episode's progress is saved before the new list and position replace
                // it; the position is read before the null check, so it is overwritten even when
                // no list follows.
                resetPlayer();
                resetAds();
                playingPosition = intent.getIntExtra("playingPosition", 0);
                restoredPageStart = 0;

                if(newListOfEpisodes == null){
                    return START_NOT_STICKY;
                }

                if(mEpisodes == null){
                    mEpisodes = new ArrayList<>();
                }

                mEpisodes.clear();

                mEpisodes.addAll(newListOfEpisodes);

                // resetPlayer left the track neither prepared nor paused, so play starts the
                // episode at playingPosition from its saved progress.
                play(false);

            } else if (ACTION_PLAY_NEXT.equals(action)) {

                /*
                 * Adding episode to play after the current
                 */
                Episode episode = intent.getParcelableExtra("episode");

                // Inserting at playingPosition + 1 puts the episode straight after the current
                // one; for example, with 5 episodes at position 4 it goes to index 5, the end of
                // the list.
                if(episode == null || mEpisodes == null){
                    return START_NOT_STICKY;
                }

                mEpisodes.add(playingPosition + 1, episode);

            } else if (ACTION_ADD_TO_LIST.equals(action)) {

                /*
                 * Adding episode to end of the list
                 */
                Episode episode = intent.getParcelableExtra("episode");

                if(episode == null || mEpisodes == null){
                    return START_NOT_STICKY;
                }

                // Appended without any check, so the same episode can appear more than once.
                mEpisodes.add(episode);

            } else if (ACTION_PAUSE.equals(action)) {

                /*
                 * Pausing
                 */
                pause(false);

            } else if (ACTION_NEXT.equals(action)) {

                /*
                 * Playing next track
                 */
                next();

            } else if (ACTION_PREVIOUS.equals(action)) {

                /*
                 * Playing previous track
                 */
                previous();

            } else if (ACTION_EXIT.equals(action)) {

                /*
                 * Exiting from the service
                 */
                Log.d("actionexit", "ACTION_EXITk");
                // resetPlayer saves the playing episode's progress before the players are
                // released.
                resetPlayer();
                resetAds();
                cancelUpdater();
                // The position is saved so that playOrPause can restore the list on the next
                // launch; a restored page adds its start back, so the saved position stays absolute.
                AppPreferences.saveInt(getApplicationContext(), "playingPosition", restoredPageStart + playingPosition);
                // stopForeground(true) removes the foreground notification, and cancelNotification
                // also covers the paused case, where the notification was posted through notify.
                stopForeground(true);
                cancelNotification();
                stopSelf();
                // The exit steps do not clear the list, so this broadcast still carries the
                // episode at playingPosition.
                sendBroadcast(new Intent(ACTION_EXIT));

            } else if (ACTION_SEEK_TO.equals(action)) {

                int progressInMillis = intent.getIntExtra("progressInMillis", 0);

                // A positive millisecond extra takes priority; zero or a missing one falls back to
                // the percentage extra, which defaults to 0 and seeks to the start.
                if(progressInMillis > 0){

                    seekToPositionInMillis(progressInMillis);

                }else{

                    /*
                     * Navigation in recorded track
                     */
                    int progress = intent.getIntExtra("progress", 0);

                    seekToPosition(progress);
                }

            } else if (ACTION_GET_INFO.equals(action)) {

                /*
                 * Send information about player
                 */
                sendInfo();

            } else if (ACTION_PREPARE_LAST_EPISODE_FOR_PANEL.equals(action)) {

                /*
                 * Toggles playback, then resets the players and stops the service
                 */

                playOrPause();

                // Runs right after playOrPause, so whatever playback that call started or paused
                // is torn down before the service stops.
                resetPlayer();
                resetAds();
                cancelUpdater();
                stopForeground(true);
                cancelNotification();
                stopSelf();

                sendBroadcast(new Intent(ACTION_PREPARE_LAST_EPISODE_FOR_PANEL));
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Plays the episodes or pauses the playing episode
     */
    private void playOrPause() {
        // Resume branch: nothing is sounding, the track is paused and a list exists. For example,
        // during an ad break the fade-out has flagged the track paused, so after the ad is paused,
        // Play lands here and play resumes the ad.
        if(!isTrackPlaying && !isAdStartPlaying && !isAdPlaying && !isAdEndPlaying &&
                isTrackPaused && mEpisodes != null && mEpisodes.size() > 0){

            play(false);

        }else if(!isTrackPlaying && !isAdStartPlaying && !isAdPlaying && !isAdEndPlaying &&
                    (mEpisodes == null || mEpisodes.size() == 0)){

            /*
             * No episodes in the list, restoring the last played ones
             */
            mEpisodes = new ArrayList<>();

            String lastPlayedPodcastId = AppPreferences.getString(getApplicationContext(), "lastPlayedPodcastId");
            // The saved position is absolute within the podcast's episode list, as ACTION_EXIT
            // writes it.
            playingPosition = AppPreferences.getInt(getApplicationContext(), "playingPosition");

            if(lastPlayedPodcastId == null || lastPlayedPodcastId.equals("0")){

                playingPosition = 0;
                String lastPlayedEpisodeId = AppPreferences.getString(getApplicationContext(), "lastPlayedEpisodeId");
                if(lastPlayedEpisodeId == null || lastPlayedEpisodeId.equals("0")){

                    return;
                }

                // Only the local store is searched, so an episode missing there leaves the queue
                // empty and nothing plays.
                List<Episode> episode = Episode.find(Episode.class, "episode_id = ?", lastPlayedEpisodeId);

                if(episode != null && episode.size() > 0){

                    mEpisodes.addAll(episode);

                    play(false);
                }

                return;
            }

            List<Podcast> podcasts = Podcast.find(Podcast.class, "podcast_id = ?", lastPlayedPodcastId);

            if(podcasts == null || podcasts.size() <= 0){

                return;
            }

            // The queue is still empty at this point, so this broadcast carries the placeholder
            // episode with an empty title.
            sendBroadcast(new Intent(ACTION_PREPARING));

            int pageNumber = 0;

            // Episodes are loaded in pages of 10
            if(playingPosition >= 10){

                // Worked example: a saved position of 23 gives page 2, position 3 within it and
                // restoredPageStart 20; a saved 7 stays on page 0 with restoredPageStart 0.
                pageNumber = playingPosition / 10;

                playingPosition = playingPosition - (pageNumber * 10);
            }
            restoredPageStart = pageNumber * 10;

            ConnectionManagerProvider.getNewConnectionManager(getApplicationContext())
                    .getEpisodes(pageNumber, podcasts.get(0), null, new GetEpisodesCallback() {
                        @Override
                        public void onGetEpisodesDone(List<Episode> episodes) {

                            Log.d("episodes", episodes.size() + "k");

                            mEpisodes.addAll(episodes);

                            play(false);
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });


        }else{

            // Everything else pauses: something is sounding, or a list exists but the track is
            // neither playing nor paused, as while it prepares.
            pause(false);
        }
    }

    /**
     * Initialize the mediaplayer
     */
    private void initMediaPlayer(){

        // resetPlayer clears isTrackInit, so the first play after a reset builds a new player,
        // while repeated calls keep the current one.
        if(isTrackInit){
            return;
        }

        // The WiFi lock is created once and taken here. It is released by pause, by a fade-out
        // that is not for an ad, and by onDestroy.
        if(wifiLock == null){
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayServiceWifiLock");
        }

        if(!wifiLock.isHeld()){
            wifiLock.acquire();
        }

        // The previous player is released only now, because resetPlayer leaves it allocated.
        if(mediaPlayer != null){
            mediaPlayer.release();
        }

        mediaPlayer = null;

        mediaPlayer = new MediaPlayer();

        // The partial wake lock held by the player while it plays keeps the CPU running with the
        // screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);

        // Session id 1 marks the track for the shared listeners; the ad players use 2, 3 and 4.
        mediaPlayer.setAudioSessionId(1);

        isTrackInit = true;
    }

    /**
     * Initialize the ad mediaplayer
     */
    private void initAd(){

        try {

            if (adsMediaPlayer != null) {
                adsMediaPlayer.release();
            }

            adsMediaPlayer = null;

            adsMediaPlayer = new MediaPlayer();

            adsMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            adsMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            adsMediaPlayer.setOnCompletionListener(this);
            adsMediaPlayer.setOnPreparedListener(this);
            adsMediaPlayer.setOnErrorListener(this);

            adsMediaPlayer.setAudioSessionId(3);

            // Set before the source is chosen, so only the catch below clears it.
            isAdInit = true;


            String adUrl;

            // A local path of one character or less counts as absent; for example, an empty local
            // URL makes the ad stream from ad.getUrl().
            if(ad.getLocalUrl() == null || ad.getLocalUrl().length() <= 1){

                adUrl = ad.getUrl();

            }else{

                // Using the local copy stamps the ad's last playing time and saves it.
                ad.setLastPlayingTime(Calendar.getInstance().getTimeInMillis());
                ad.save();

                adUrl = ad.getLocalUrl();

                // A stored path whose file no longer exists is cleared and saved, so later plays
                // of this ad stream from its URL without checking the file.
                if(!new File(adUrl).exists()){
                    adUrl = ad.getUrl();
                    ad.setLocalUrl("");
                    ad.save();
                }
            }

            adsMediaPlayer.setDataSource(adUrl);

        }catch (IOException io){

            // The ad can't be opened; playAds skips it.
            isAdInit = false;
        }
    }

    /**
     * Initialize the ad start mediaplayer
     */
    private void initStartAd(){

        try {

            if (adStartMediaPlayer != null) {
                adStartMediaPlayer.release();
            }

            adStartMediaPlayer = null;

            adStartMediaPlayer = new MediaPlayer();

            adStartMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            adStartMediaPlayer.setOnCompletionListener(this);
            adStartMediaPlayer.setOnPreparedListener(this);
            adStartMediaPlayer.setOnErrorListener(this);

            adStartMediaPlayer.setAudioSessionId(2);

            // The jingle is read from the app's assets as a file descriptor range, and the start
            // offset and length select the bundled file.
            AssetFileDescriptor afd = getApplicationContext().getAssets().openFd("ad_start.mp3");

            adStartMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            afd.close();

            isAdStartInit = true;

        }catch (IOException io){

        }
    }

    /**
     * Initialize the ad end mediaplayer
     */
    private void initEndAd(){

        try {

            if (adEndMediaPlayer != null) {
                adEndMediaPlayer.release();
            }

            adEndMediaPlayer = null;

            adEndMediaPlayer = new MediaPlayer();

            adEndMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            adEndMediaPlayer.setOnCompletionListener(this);
            adEndMediaPlayer.setOnPreparedListener(this);
            adEndMediaPlayer.setOnErrorListener(this);

            // Same setup as the start jingle, with session id 4 and ad_end.mp3.
            adEndMediaPlayer.setAudioSessionId(4);

            AssetFileDescriptor afd = getApplicationContext().getAssets().openFd("ad_end.mp3");

            adEndMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            afd.close();

            isAdEndInit = true;

        }catch (IOException io){

        }
    }

    /**
     * Start getting data for starting playing of the episode
     */
    private void play(boolean isAfterAdPlaying){

        // Paused ad parts are resumed before the track is touched, checked in chain order; at most
        // one of them is resumed per call, and the track stays paused underneath.
        if(isAdStartPaused && !isAdStartPlaying && adStartMediaPlayer != null && !adStartMediaPlayer.isPlaying()){

            /*
             * Resumes the paused start ad
             */
            playStartAd();
            showPlayNotification();
            return;
        }else if(isAdPaused && !isAdPlaying && adsMediaPlayer != null && !adsMediaPlayer.isPlaying()){

            /*
             * Resumes the paused ad
             */
            playAds();
            showPlayNotification();
            return;

        }else if(isAdEndPaused && !isAdEndPlaying && adEndMediaPlayer != null && !adEndMediaPlayer.isPlaying()){

            /*
             * Resumes the paused end ad
             */
            playEndAd();
            showPlayNotification();
            return;
        }

        /*
         * Initialising mediaplayer
         */
        initMediaPlayer();


        // Resume path: isAfterAdPlaying is true only when the end jingle has finished, so the
        // track fades back in after a break and starts at once after a user pause.
        if(mediaPlayer != null && !mediaPlayer.isPlaying() && isTrackPaused){

            /*
             * User put pause before and now can resume
             */

            sendBroadcast(new Intent(ACTION_PLAY));

            if(isAfterAdPlaying){

                fadeIn(mediaPlayer);
            }else{

                mediaPlayer.start();
            }

            runUpdater();

            isTrackPlaying = true;
            isTrackPaused = false;

        }else if(mediaPlayer != null && !mediaPlayer.isPlaying() && !isTrackPaused) {

            try {

                /*
                 * User want to start playing new track
                 */

                currentEpisode = Episode.findById(Episode.class, mEpisodes.get(playingPosition).getId());

                // An episode with neither URL returns without preparing and leaves the new player
                // idle.
                if(currentEpisode.getUrl() == null && currentEpisode.getLocalUrl() == null){

                    return;
                }

                mediaPlayer.reset();

                // The downloaded file is used only when the episode is flagged as downloaded and
                // has a local path; otherwise the episode streams from getUrl.
                if(currentEpisode.isDownloaded() && currentEpisode.getLocalUrl() != null){
                    mediaPlayer.setDataSource(currentEpisode.getLocalUrl());
                }else{
                    mediaPlayer.setDataSource(currentEpisode.getUrl());
                }

                // Preparation is asynchronous; onPrepared with session id 1 seeks to the saved
                // progress and starts the track.
                mediaPlayer.prepareAsync();

                sendBroadcast(new Intent(ACTION_PREPARING));

                // Cancelling first drops any paused notification posted through notify before the
                // foreground one is built.
                cancelNotification();
                showNotification(false);

            } catch (IOException e) {

                // The file or stream can't be opened: reported as the player's errors are.
                sendBroadcast(new Intent(ACTION_ERROR));
                sendBroadcast(new Intent(ACTION_EXIT));
                return;
            }
        }

        // Shows the Pause notification on every path that reaches here, even when the track was
        // already playing; showNotification needs currentEpisode, which the new-track path sets.
        showPlayNotification();
    }

    /**
     * Pauses the episode
     * first parameter: should it pause with fade out or without it
     */
    private void pause(boolean fade) {

        // Each ad part is paused only when both its player and its flag say it is playing, so a
        // part that has finished is left alone.
        if(adStartMediaPlayer != null && adStartMediaPlayer.isPlaying() && isAdStartPlaying){

            adStartMediaPlayer.pause();

            isAdStartPlaying = false;
            isAdStartPaused = true;
        }

        if(adStartMediaPlayer != null && isAdStartPrepared && !isAdStartPlaying){

            // The start jingle is prepared but still waits for the episode's fade; Play starts it.
            isAdStartPaused = true;
        }

        if(adsMediaPlayer != null && adsMediaPlayer.isPlaying() && isAdPlaying){

            adsMediaPlayer.pause();

            isAdPlaying = false;
            isAdPaused = true;
        }

        if(adEndMediaPlayer != null && adEndMediaPlayer.isPlaying() && isAdEndPlaying){

            adEndMediaPlayer.pause();

            isAdEndPlaying = false;
            isAdEndPaused = true;
        }

        // With fade, fadeOut pauses the track after about 2 s and does the WiFi, notification,
        // broadcast and updater steps itself, so this returns before them.
        if(mediaPlayer != null && mediaPlayer.isPlaying() && isTrackPlaying){

            if(fade){

                fadeOut(mediaPlayer, false);
                return;

            }

            mediaPlayer.pause();

            isTrackPlaying = false;
            isTrackPaused = true;

        }

        // Reached on every call that does not take the fade path, even when nothing was playing,
        // so the notification and the receivers switch to the paused state.
        if(wifiLock != null && wifiLock.isHeld()){
            wifiLock.release();
        }

        showPauseNotification();
        sendBroadcast(new Intent(ACTION_PAUSE));
        cancelUpdater();
    }

    /**
     * Fades the track out with isForAds true: the track ends up paused, but the WiFi lock stays
     * held, no pause notification or broadcast is sent, and the updater stays stopped until
     * play(true) restarts it after the break.
     */
    private void pauseForAds(){

        if(mediaPlayer != null && mediaPlayer.isPlaying() && isTrackPlaying){

            fadeOut(mediaPlayer, true);
        }
    }


    /**
     * Plays the next episode
     */
    private void next(){

        // Does nothing at the last position or when there is no list; otherwise resetPlayer saves
        // the old track's progress before the index moves.
        if(mEpisodes == null || playingPosition >= (mEpisodes.size() - 1)){

            return;
        }

        resetPlayer();
        resetAds();

        playingPosition ++;

        // Broadcast after the increment, so it carries the new episode; play then builds a fresh
        // player, because resetPlayer cleared isTrackInit and isTrackPaused.
        sendBroadcast(new Intent(ACTION_NEXT));

        play(false);
    }

    /**
     * Resets the player, used right before moving to another episode
     */
    private void resetPlayer(){

        // Only a prepared track has a position and duration to save; one still preparing, or
        // whose file could not be opened, leaves the episode's saved progress as it is.
        if(mediaPlayer != null && mEpisodes != null && isTrackPrepared){

            Episode episode = Episode.findById(Episode.class, mEpisodes.get(playingPosition).getId());

            int currentProgress = mediaPlayer.getCurrentPosition();
            // The furthest point reached never shrinks; for example, a stored max of 600000 ms and
            // a current position of 450000 ms keep 600000.
            int maxProgress = Math.max(episode.getMaxProgress(), currentProgress);

            episode.setMaxProgress(maxProgress);
            // A finished episode keeps its progress at the full duration: after onCompletion the
            // stored progress of 3600000 equals the player's 3600000 ms duration, so the current
            // position is not written over it.
            if(mediaPlayer.getDuration() != episode.getPlayProgress()){

                episode.setPlayProgress(currentProgress);
            }
            episode.setDuration(mediaPlayer.getDuration());
            episode.save();

            // The duration and both progress values are handed to the connection manager under the
            // episode's id.
            ConnectionManagerProvider.getNewConnectionManager(getApplicationContext())
                    .saveDuration(episode.getEpisodeId(), episode.getDuration(),
                            episode.getMaxProgress(), episode.getPlayProgress());
        }

        // Clearing the flags sends the next play down the new-track path; the player itself stays
        // allocated until initMediaPlayer or onDestroy releases it.
        advertisements = null;
        isTrackInit = false;
        isTrackPlaying = false;
        isTrackPaused = false;
        isTrackPrepared = false;

        cancelUpdater();
    }

    /**
     * Plays the previous episode
     */
    private void previous(){

        // Mirrors next: nothing happens at position 0 or when there is no list.
        if(mEpisodes == null || playingPosition <= 0){

            return;
        }

        resetPlayer();
        resetAds();

        playingPosition --;

        sendBroadcast(new Intent(ACTION_PREVIOUS));

        play(false);
    }

    /**
     * Navigation inside the episode
     * @param progress position in percent of the duration
     */
    private void seekToPosition(int progress){

        if(mEpisodes == null || mEpisodes.size() <= 0 || mediaPlayer == null || !isTrackInit){

            return;
        }

        // Worked example: progress 25 on a 1200000 ms track gives 0.25 * 1200000 = 300000 ms.
        float seekToNumber = (float)progress / 100.00f;
        float seekTo = mediaPlayer.getDuration() * seekToNumber;

        // The stored progress is the position before the seek; the new position reaches the store
        // at the next reset or seek.
        Episode episode = Episode.findById(Episode.class, mEpisodes.get(playingPosition).getId());
        episode.setPlayProgress(mediaPlayer.getCurrentPosition());
        episode.setDuration(mediaPlayer.getDuration());
        episode.setMaxProgress(Math.max(episode.getMaxProgress(), mediaPlayer.getCurrentPosition()));
        episode.save();

        mediaPlayer.seekTo((int)seekTo);
    }

    /**
     * Navigation inside the episode
     * @param milliseconds position in milliseconds
     */
    private void seekToPositionInMillis(int milliseconds){

        if(mEpisodes == null || mEpisodes.size() <= 0 || mediaPlayer == null || !isTrackInit){

            return;
        }

        Episode episode = Episode.findById(Episode.class, mEpisodes.get(playingPosition).getId());

        // Unlike seekToPosition, this saves the target itself as progress, while the max is still
        // taken from the position before the seek.
        episode.setPlayProgress(milliseconds);
        episode.setDuration(mediaPlayer.getDuration());
        episode.setMaxProgress(Math.max(episode.getMaxProgress(), mediaPlayer.getCurrentPosition()));
        episode.save();

        mediaPlayer.seekTo(milliseconds);
    }

    /**
     * Sends information about player
     */
    private void sendInfo(){

        // With no player yet, EXIT tells the receivers that nothing is active; otherwise
        // PREPARING, the time, and PLAY or PAUSE are sent in turn, so a newly bound screen can
        // rebuild its state.
        if(mediaPlayer != null){

            /*
            * Broadcasting current episode
            */
            sendBroadcast(new Intent(ACTION_PREPARING));

            /*
            * Broadcasting current position of the player timer
            */
            sendPlayerTimeInfo();

            // Uses the public check, which needs Playing set and Paused clear; during an ad break
            // the track is paused, so PAUSE is sent.
            if(isTrackPlaying()){

                sendBroadcast(new Intent(ACTION_PLAY));

            }else{

                sendBroadcast(new Intent(ACTION_PAUSE));
            }

        }else{

            sendBroadcast(new Intent(ACTION_EXIT));
        }
    }

    private void playNewAd(){

        if(ad != null){

            // The ad is queued with the download manager before the break starts.
            AppDownloadManager.getInstance(getApplicationContext()).startDownloadAd(ad);
        }

        // Any earlier break is released, so the chain starts again from a new start jingle.
        resetAds();

        playStartAd();
    }

    private void resetAds(){

        // The ad players are released, so none keeps sounding or drives the ad chain over the
        // next episode; the init methods create them again.
        if(adStartMediaPlayer != null){

            adStartMediaPlayer.release();
            adStartMediaPlayer = null;
        }

        if (adsMediaPlayer != null) {
            adsMediaPlayer.release();
            adsMediaPlayer = null;
        }

        if(adEndMediaPlayer != null){

            adEndMediaPlayer.release();
            adEndMediaPlayer = null;
        }

        isAdStartInit = false;
        isAdStartPaused = false;
        isAdStartPlaying = false;
        isAdStartPrepared = false;

        isAdInit = false;
        isAdPaused = false;
        isAdPlaying = false;
        isAdPrepared = false;

        isAdEndInit = false;
        isAdEndPaused = false;
        isAdEndPlaying = false;
        isAdEndPrepared = false;

    }

    private void playStartAd(){

        // Resume path for a jingle that was prepared and then paused; otherwise a new player is
        // built and prepared, and onPrepared with session id 2 fades the track out and starts the
        // jingle 2000 ms later.
        if(isAdStartInit && isAdStartPrepared){

            adStartMediaPlayer.start();

            sendBroadcast(new Intent(ACTION_PLAY));

            isAdStartPlaying = true;
            isAdStartPaused = false;

        }else{

            initStartAd();

            adStartMediaPlayer.prepareAsync();
        }
    }

    private void playAds(){

        // Resume path for a paused ad; otherwise initAd builds the player and onPrepared with
        // session id 3 starts it, while an ad whose source can't be opened is skipped straight to
        // the end jingle.
        if(isAdInit && isAdPrepared){

            adsMediaPlayer.start();

            sendBroadcast(new Intent(ACTION_PLAY));

            isAdPlaying = true;
            isAdPaused = false;

        }else{

            initAd();

            if(isAdInit){

                adsMediaPlayer.prepareAsync();
            }else{

                playEndAd();
            }
        }
    }

    private void playEndAd(){

        // Resume path for a paused end jingle; otherwise it is prepared, onPrepared with session
        // id 4 starts it, and its completion ends the break.
        if(isAdEndInit && isAdEndPrepared){

            adEndMediaPlayer.start();

            sendBroadcast(new Intent(ACTION_PLAY));

            isAdEndPlaying = true;
            isAdEndPaused = false;

        }else{

            initEndAd();

            adEndMediaPlayer.prepareAsync();
        }
    }

    /**
     * Generates the notification depending on the cases
     * isPause == true -> if user paused the track and we want to enable
     * "Play"
     * isPause == false -> if user started to play the track and we want to enable
     * "Pause"
     */
    private void showNotification(boolean isPause) {

        Intent intent = new Intent(getApplicationContext(), StartPointActivity.class);
        // Tapping the notification opens StartPointActivity; CLEAR_TOP closes any activities above
        // an existing instance of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        builder.setOngoing(true);
        builder.setAutoCancel(false);

        builder.setSmallIcon(R.drawable.ic_notification);

        // The compact view shows actions 0 to 2, which are Pause or Play, Next and Exit in the
        // order they are added below.
        builder.setStyle(new NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0,1,2));

        builder.setShowWhen(false);

        builder.setContentTitle(currentEpisode.getTitle());
        builder.setContentText(currentEpisode.getPodcastName());

        builder.setContentIntent(pendingIntent);

        builder.setLargeIcon(
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        if (Build.VERSION.SDK_INT >= 21){

            // VISIBILITY_PUBLIC exists only from API 21 and shows the full notification on the
            // lock screen.
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        if(!isPause){

            Intent pause = new Intent(ACTION_PAUSE);
            PendingIntent pendingPause = PendingIntent.getService(
                    getApplicationContext(), REQUEST_CODE_PAUSE, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_pause, "Pause", pendingPause);

        }else{

            Intent play = new Intent(ACTION_PLAY);
            PendingIntent pendingPlay = PendingIntent.getService(
                    getApplicationContext(), REQUEST_CODE_PLAY, play, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_play, "Play", pendingPlay);

            // When paused, the service leaves the foreground but keeps its notification, which is
            // made dismissable.
            stopForeground(false);
            builder.setOngoing(false);
        }

        Intent next = new Intent(ACTION_NEXT);
        PendingIntent pendingNext = PendingIntent.getService(
                getApplicationContext(), REQUEST_CODE_NEXT, next, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_next, "Next", pendingNext);

        Intent exit = new Intent(ACTION_EXIT);
        PendingIntent pendingExit = PendingIntent.getService(
                getApplicationContext(), REQUEST_CODE_EXIT, exit, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_close, "Exit", pendingExit);

        /*
         * Pointing exit button as the button for dismiss
         */
        builder.setDeleteIntent(pendingExit);

        // While playing, the service runs in the foreground with this notification; when paused,
        // the notification is only updated through notify.
        if(!isPause){

            startForeground(NOTIFICATION_ID, builder.build());

        }else{

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void showPauseNotification(){

        showNotification(true);
    }

    private void showPlayNotification(){

        showNotification(false);
    }

    private void cancelNotification(){

        if(notificationManager != null){

            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    public class PlayBinder extends Binder {

        public PlayService getService() {

            return PlayService.this;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        // Only the track's buffering is reported; the percent extra is how much of the stream is
        // buffered, from 0 to 100.
        if(mp.getAudioSessionId() == 1){

            Intent intent = new Intent(ACTION_BUFFERING);
            intent.putExtra("percent", percent);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if(mp.getAudioSessionId() == 1){

            // Progress and max are both set to the full duration, so a later resetPlayer finds
            // them equal and leaves the progress as it is.
            Episode episode = Episode.findById(Episode.class, mEpisodes.get(playingPosition).getId());
            episode.setPlayProgress(mediaPlayer.getDuration());
            episode.setMaxProgress(mediaPlayer.getDuration());
            episode.save();

            // The finished track counts as paused, so Play replays it and the panel and the
            // notification offer Play.
            isTrackPlaying = false;
            isTrackPaused = true;
            // With the track already stopped, pause only releases the WiFi lock, shows the Play
            // notification, broadcasts PAUSE and stops the updater.
            pause(false);

            /*
             * Autoplay for a next episode
             */
            if(AppPreferences.getBoolean(getApplicationContext(), "autoNext")){

                // next returns without acting at the end of the list, so the last episode stays
                // finished and paused.
                next();
            }

        }else if(mp.getAudioSessionId() == 2){

            // Clearing prepared makes a later playStartAd build the jingle again; the chain moves
            // on to the ad.
            isAdStartPlaying = false;
            isAdStartPrepared = false;
            playAds();

        }else if(mp.getAudioSessionId() == 3){

            isAdPlaying = false;
            playEndAd();

        }else if(mp.getAudioSessionId() == 4){

            // With advertisements cleared, the 2 s rewind below can't match the same ad key again,
            // and no ad key is checked until the track is prepared again. The rewind replays the
            // part that faded out: a track stopped at 61100 ms resumes at 59100 ms.
            advertisements = null;
            resetAds();
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 2000);
            play(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Log.e("DevLog", "PlayService onError what = " + what + " and extra = " + extra);


        /*
         * Handling errors happened at the MediaPlayer
         */

        if((what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) &&
                (extra == MediaPlayer.MEDIA_ERROR_MALFORMED || extra == MediaPlayer.MEDIA_ERROR_IO ||
                        extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)){

            /*
             * Broadcasting the error and the exit
             */
            sendBroadcast(new Intent(ACTION_ERROR));
            sendBroadcast(new Intent(ACTION_EXIT));
        }

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        if(mp.getAudioSessionId() == 1){

            try {

                // A null or malformed string throws and leaves advertisements null, so the episode
                // plays without ads.
                advertisements = new JSONObject(currentEpisode.getAdvertisements());

            }catch (Exception e){

                Log.d("DevLog", "advertisements parse error - " + e.getMessage());
            }

            // The updater starts here, but its task skips ticks until isTrackPrepared is set
            // below.
            runUpdater();

            sendBroadcast(new Intent(ACTION_PLAY));

            int progress;

            // A fully played episode, whose progress equals its duration, restarts from 0 and has
            // its stored progress reset to match; otherwise it resumes at the saved milliseconds.
            if(currentEpisode.getPlayProgress() == currentEpisode.getDuration()){

                /*
                 * When user finished listening to episode and wants to play it again
                 * The track will be played from start
                 */
                progress = 0;

                Episode episode = Episode.findById(Episode.class, currentEpisode.getId());
                episode.setPlayProgress(0);
                episode.save();

            }else{

                progress = currentEpisode.getPlayProgress();
            }

            mp.seekTo(progress);

            mp.start();

            isTrackPrepared = true;
            isTrackPlaying = true;
            isTrackPaused = false;

        }else if(mp.getAudioSessionId() == 2){

            // The jingle becomes ready while the track is still sounding; the track starts fading
            // out now, and the delayed start below waits for it.
            pauseForAds();

            isAdStartPrepared = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // This runs on the main thread 2000 ms after the jingle is prepared, which
                    // lets the 2000 ms fade-out of the episode finish before the jingle starts.
                    // A pause meanwhile leaves it for Play, and a reset has released it.
                    if(mp != adStartMediaPlayer || isAdStartPaused || isAdStartPlaying){
                        return;
                    }

                    mp.start();

                    sendBroadcast(new Intent(ACTION_PLAY));

                    isAdStartPlaying = true;
                    isAdStartPaused = false;
                }
            }, 2000L);


        }else if(mp.getAudioSessionId() == 3){

            // The ad and the end jingle start as soon as they are prepared, with no delay.
            mp.start();

            sendBroadcast(new Intent(ACTION_PLAY));

            isAdPrepared = true;
            isAdPlaying = true;
            isAdPaused = false;

        }else if(mp.getAudioSessionId() == 4){

            mp.start();

            sendBroadcast(new Intent(ACTION_PLAY));

            isAdEndPrepared = true;
            isAdEndPlaying = true;
            isAdEndPaused = false;
        }
    }

    @Override
    public void onDestroy() {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        resetAds();

        if(wifiLock != null && wifiLock.isHeld()){
            wifiLock.release();
        }
    }

    public boolean isTrackPlaying() {

        // True only while the track itself is playing; it is false during an ad break and while
        // the track prepares.
        return isTrackPlaying && !isTrackPaused;
    }

    private void runUpdater(){

        // A cancelled Timer can't take new tasks, so cancelUpdater drops it and this builds a new
        // one.
        if(mTimer == null){

            // The daemon Timer runs the task at a fixed rate of 1000 ms, first at once, on its own
            // thread rather than the main one.
            mTimer = new Timer("PlayerTimeUpdater", true);
        }

        if(!isTimerRunning){

            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    // Ticks are skipped unless the track is prepared and sounding, so there are no
                    // time updates or ad checks during a break.
                    if (mediaPlayer == null || !isTrackPrepared || !mediaPlayer.isPlaying()) {

                        return;
                    }

                    // Any exception, such as one from a player released between the check and the
                    // call, is swallowed so it can't end the Timer thread and stop all later
                    // ticks.
                    try {

                        sendPlayerTimeInfo();

                        int currentPosition = mediaPlayer.getCurrentPosition();

                        adsWatcher(currentPosition);

                    }catch (Exception e){

                    }
                }
            }, 0, 1000);

            isTimerRunning = true;
        }
    }

    private void adsWatcher(int currentPosition){

        /*
         * Ads are looked up 2 seconds ahead of the current position
         */

        int currentPositionInSeconds = (currentPosition + 2000) / 1000;

        // Worked example: at 60500 ms, (60500 + 2000) / 1000 = 62 gives the key "a62", so an ad
        // stored under "a62" is found while the position is between 60000 and 60999 ms.
        String adKey = "a" + currentPositionInSeconds;

        if(advertisements != null){

            try {

                // getJSONObject throws when the key is absent, as it is on most ticks, and the
                // catch below ends the tick quietly; each entry is an object whose "file" string
                // is the ad's URL.
                JSONObject jsonObject = advertisements.getJSONObject(adKey);

                if(jsonObject == null){

                    return;
                }

                String adFileUrl = jsonObject.getString("file");

                if(adFileUrl == null){

                    return;
                }

                ad = null;

                // The ad is matched to a stored record by its URL, so a known ad keeps its local
                // copy and play time, while an unknown one is saved with the current time.
                List<Ad> ads = Ad.find(Ad.class, "url = ?", adFileUrl);

                if(ads != null && ads.size() > 0){

                    ad = ads.get(0);
                }

                if(ad == null){

                    /*
                     * New ad
                     */
                    ad = new Ad(adFileUrl);
                    ad.setLastPlayingTime(Calendar.getInstance().getTimeInMillis());
                    ad.save();
                }

                // Starts the break; the track begins fading out once the start jingle is prepared.
                playNewAd();

            }catch (Exception e){

            }
        }
    }

    private void sendPlayerTimeInfo(){

        Intent intent = new Intent(ACTION_TIME_UPDATE);
        // Both values are in milliseconds.
        intent.putExtra("duration", mediaPlayer.getDuration());
        intent.putExtra("currentPosition", mediaPlayer.getCurrentPosition());
        sendBroadcast(intent);
    }

    private void cancelUpdater() {
        // Timer.cancel discards the scheduled task, and the Timer is dropped because it can't be
        // reused.
        if (mTimer != null && isTimerRunning) {
            isTimerRunning = false;
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {

        // Every broadcast from this service, including those sent from callbacks and handlers,
        // passes through here. It carries the episode at playingPosition, or an empty-titled
        // placeholder when the list is empty or missing, so receivers can always read the extra.
        if(mEpisodes != null && mEpisodes.size() > 0){

            intent.putExtra("episode", mEpisodes.get(playingPosition));

        }else{

            Episode episode = new Episode();
            episode.setTitle("");

            intent.putExtra("episode", episode);
        }

        super.sendBroadcast(intent);
    }

    /**
     * Listener for audio loss from other source
     * @param focusChange the new audio focus state
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        // Focus changes are ignored until a list exists and a track player has been built.
        if(mEpisodes == null || mEpisodes.size() <= 0 || !isTrackInit){

            /*
             * Nothing to play
             */
            return;
        }

        // A gain goes through playOrPause and follows the same rules as the Play action; every
        // other change, including transient and ducking losses, pauses without a fade.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // resume playback
            playOrPause();
        } else {
            /*
             * Pause
             */
            pause(false);
        }
    }

    /**
     * Lowers the player's volume in 300 ms steps scaled by the device volume, then pauses it;
     * isForAds decides whether the user-facing pause steps run.
     */
    private void  fadeOut(final MediaPlayer mediaPlayer, final boolean isForAds){

        final float deviceVolume = getDeviceVolume();


        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            // Worked example: with a device volume of 0.5 the first step sets 0.5 * 1700 / 2000 =
            // 0.425, then time falls to 1400, 1100, 800, 500 and 200, and when it reaches -100 the
            // player is paused, seven steps or about 2100 ms after the call.
            private float time = 2000f;
            private float volume = 0.0f;

            @Override
            public void run() {

                // A next, a new list or an exit meanwhile has released this player.
                if(mediaPlayer != PlayService.this.mediaPlayer){
                    return;
                }

                // A player that is not sounding is started again, so the fade always runs on a
                // playing track.
                if(!mediaPlayer.isPlaying()){
                    mediaPlayer.start();
                }

                time -= 300;
                volume = (deviceVolume * time)/2000f;
                mediaPlayer.setVolume(volume, volume);

                if (time > 0) {
                    handler.postDelayed(this, 300);
                } else {
                    mediaPlayer.pause();

                    isTrackPlaying = false;
                    isTrackPaused = true;


                    if(!isForAds){

                        if(wifiLock != null && wifiLock.isHeld()){
                            wifiLock.release();
                        }

                        showPauseNotification();
                        sendBroadcast(new Intent(ACTION_PAUSE));
                    }

                    cancelUpdater();
                }
            }
        }, 300);
    }

    /**
     * Raises the player's volume in 300 ms steps scaled by the device volume, starting the player
     * on the first step if needed; no step follows the one where time reaches 2100.
     */
    private void fadeIn(final MediaPlayer mediaPlayer){

        final float deviceVolume = getDeviceVolume();

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            // Worked example: with a device volume of 0.5 the steps set 0.075, 0.15 and so on, up
            // to 0.5 * 2100 / 2000 = 0.525 on the seventh step.
            private float time = 0f;
            private float volume = 0.0f;

            @Override
            public void run() {

                // A next, a new list or an exit meanwhile has released this player.
                if(mediaPlayer != PlayService.this.mediaPlayer){
                    return;
                }

                if(!mediaPlayer.isPlaying()){
                    mediaPlayer.start();
                }

                time += 300;
                volume = (deviceVolume * time)/2000f;
                mediaPlayer.setVolume(volume, volume);

                if (time < 2000f) {
                    handler.postDelayed(this, 300);
                }
            }
        }, 300);
    }

    /**
     * Returns the music stream's volume as a fraction of its maximum; for example, 7 of 15 gives
     * about 0.467, and both fades scale the player's own volume by it.
     */
    private float getDeviceVolume(){

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolumeInt = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolumeInt = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        return (float)currentVolumeInt / (float)maxVolumeInt;
    }
}
