/*
 * Car-mode player screen with large controls. Each button either sends an action Intent to
 * PlayService or opens CarEpisodesActivity in downloads or favorites mode. Playback state comes
 * back through the BasePlayActivity callbacks, from onSoundPreparing to onSoundTimeUpdated, which
 * reset or update the title, play/pause icon, times and seek bar. The screen has no store or
 * actions creator: both factories return null, and bus events are ignored.
 */
package com.taltalin.esm3ly.app.carModeScreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.core.BasePlayActivity;
import com.taltalin.esm3ly.core.services.PlayService;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.managers.AppErrorsManager;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

public class CarModeActivity extends BasePlayActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private TextView currentTimeTextView;
    private TextView totalTimeTextView;
    private TextView episodeTitleTextView;
    private AppCompatSeekBar currentTimeSeekBar;
    private ImageButton playImageButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Keeps the display awake for as long as the player is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_car_mode;
    }

    @Override
    protected void setUpToolbar() {
    }

    @Override
    protected void setUpViews() {
        Fabric.with(this, new Crashlytics());
        playImageButton = (ImageButton) findViewById(R.id.playImageButton);
        ImageButton previousButton = (ImageButton) findViewById(R.id.previousButton);
        ImageButton nextButton = (ImageButton) findViewById(R.id.nextButton);
        ImageButton carDownloadButton = (ImageButton) findViewById(R.id.carDownloadButton);
        ImageButton carFavoriteButton = (ImageButton) findViewById(R.id.carFavoriteButton);
        currentTimeTextView = (TextView) findViewById(R.id.currentTimeTextView);
        totalTimeTextView = (TextView) findViewById(R.id.totalTimeTextView);
        episodeTitleTextView = (TextView) findViewById(R.id.episodeTitleTextView);
        currentTimeSeekBar = (AppCompatSeekBar) findViewById(R.id.currentTimeSeekBar);
        RelativeLayout exitLayout = (RelativeLayout) findViewById(R.id.exitLayout);
        // The bar works on a 0–100 percent scale: onSoundTimeUpdated and onBuffering write
        // percentages, and user drags send the percentage to PlayService.
        currentTimeSeekBar.setMax(100);
        currentTimeSeekBar.setOnSeekBarChangeListener(this);
        playImageButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        carDownloadButton.setOnClickListener(this);
        carFavoriteButton.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
    }

    @Override
    @Subscribe
    public void onViewChangeEvent(Event event) {
        //not used
    }

    @Override
    protected Store getActivityStore() {
        // Null because this screen keeps no state of its own and reacts only to the playback
        // callbacks.
        return null;
    }

    @Override
    protected ActionsCreator getActivityActionCreator() {
        return null;
    }

    @Override
    public void onBoundService(PlayService service) {
    }

    @Override
    public void onSoundPreparing(Episode episode) {
        // Clears the previous episode's title, times and progress while the next one prepares.
        resetPlayer();
    }

    @Override
    public void onSoundStarted(Episode episode) {
        episodeTitleTextView.setText(episode.getTitle());
        playImageButton.setImageResource(R.drawable.pause_car);
    }

    @Override
    public void onSoundPaused(Episode episode) {
        episodeTitleTextView.setText(episode.getTitle());
        playImageButton.setImageResource(R.drawable.play_car);
    }

    @Override
    public void onSoundStopped(Episode episode) {
        // Only the icon changes; the last title stays shown.
        playImageButton.setImageResource(R.drawable.play_car);
    }

    @Override
    public void onSoundStoppedLastEpisodeForPanel(Episode episode) {

    }

    @Override
    public void onSoundTimeUpdated(int totalTime, int currentTime) {
        // currentTime is cast to float before dividing so the ratio isn't truncated; for example,
        // 30 of 120 gives 25.0 and progress 25. A totalTime of 0 gives NaN or infinity instead of
        // an ArithmeticException.
        float playerPosition = (float) currentTime / totalTime * 100;
        currentTimeSeekBar.setProgress((int) playerPosition);
        totalTimeTextView.setText(Utils.getTime(totalTime));
        currentTimeTextView.setText(Utils.getTime(currentTime));
    }

    @Override
    public void onBuffering(Episode episode, int percent) {
        // The buffering percent goes straight into the secondary bar, which shares the 0–100
        // scale.
        currentTimeSeekBar.setSecondaryProgress(percent);
    }

    @Override
    public void onSoundError(Episode episode) {
        AppErrorsManager.showErrorDialog(this, getString(R.string.server_error_cant_play_this_episode));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previousButton: {
                Intent playPreviousSound = new Intent(getApplicationContext(), PlayService.class);
                playPreviousSound.setAction("com.taltalin.esm3ly.ACTION_PREVIOUS");
                startService(playPreviousSound);
            }
            break;
            case R.id.nextButton: {
                Intent playNextSound = new Intent(getApplicationContext(), PlayService.class);
                playNextSound.setAction("com.taltalin.esm3ly.ACTION_NEXT");
                startService(playNextSound);
            }
            break;
            case R.id.playImageButton: {
                // Playback starts only if a podcast id other than 0 was saved or, failing that, an
                // episode id other than 0. Otherwise an error dialog appears and no intent is
                // sent. CarEpisodesActivity saves podcast 0 plus an episode id, so after picking
                // from that list the second check passes.
                String podId = AppPreferences.getString(getApplicationContext(), "lastPlayedPodcastId");
                if (podId == null || podId.equals("0")){
                    String episodeId = AppPreferences.getString(getApplicationContext(), "lastPlayedEpisodeId");
                    if (episodeId == null || episodeId.equals("0")){
                        AppErrorsManager.showErrorDialog(CarModeActivity.this,
                                getString(R.string.no_tracks_found_in_now_playing_list));
                        return;
                    }
                }
                playTrack();
            }
            break;
            case R.id.carDownloadButton: {
                // Both list buttons open the same activity; the boolean extra selects downloads or
                // favorites mode.
                Intent openDownloadCarMode = new Intent(CarModeActivity.this, CarEpisodesActivity.class);
                openDownloadCarMode.putExtra("isMyDownloads", true);
                startActivity(openDownloadCarMode);
            }
            break;
            case R.id.carFavoriteButton: {
                Intent openFavoriteCarMode = new Intent(CarModeActivity.this, CarEpisodesActivity.class);
                openFavoriteCarMode.putExtra("isMyFavorites", true);
                startActivity(openFavoriteCarMode);
            }
            break;
            case R.id.exitLayout: {
                finish();
            }
            break;
        }
    }

    /**
     * Reset the player views before an episode is prepared.
     *
     */
    private void resetPlayer() {
        currentTimeSeekBar.setProgress(0);
        currentTimeSeekBar.setSecondaryProgress(0);
        episodeTitleTextView.setText("");
        totalTimeTextView.setText(Utils.getTime(0L));
        currentTimeTextView.setText(Utils.getTime(0L));
    }

    private void playTrack() {
        Intent playSound = new Intent(getApplicationContext(), PlayService.class);
        // The play intent carries no extras, unlike the seek intent below.
        playSound.setAction("com.taltalin.esm3ly.ACTION_PLAY");
        startService(playSound);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are forwarded. The setProgress calls in onSoundTimeUpdated also reach
        // this listener, with fromUser false, and must not send a seek back to PlayService.
        if (fromUser) {
            Intent seekToAction = new Intent(getApplicationContext(), PlayService.class);
            seekToAction.setAction("com.taltalin.esm3ly.ACTION_SEEK_TO");
            seekToAction.putExtra("progress", progress);
            startService(seekToAction);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
