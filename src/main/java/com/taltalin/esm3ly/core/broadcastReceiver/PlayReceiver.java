/*
 * Turns playback broadcast intents into PlayUpdater calls, one method per action. Each call passes
 * the Episode parcelable from the "episode" extra, or the integer extras for time and buffering
 * updates. Actions it does not recognize are ignored, and every branch does nothing when no
 * updater was given.
 */
package com.taltalin.esm3ly.core.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.core.callbacks.PlayUpdater;

public class PlayReceiver extends BroadcastReceiver {
    /**
     * The screen that receives callbacks, set once in the constructor; it may be null, and each
     * branch checks for that.
     */
    private PlayUpdater mPlayUpdater;


    /**
     * This Constructor is needed to callback PlayerActivity or Fragment
     *
     * @param playUpdater the monitor of play
     */
    public PlayReceiver(PlayUpdater playUpdater) {
        this.mPlayUpdater = playUpdater;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.taltalin.esm3ly.ACTION_PLAY".equals(action)) {
            if (mPlayUpdater != null)
                mPlayUpdater.onSoundStarted((Episode) intent.getParcelableExtra("episode"));
        } else if ("com.taltalin.esm3ly.ACTION_PAUSE".equals(action)) {
            if (mPlayUpdater != null)
                mPlayUpdater.onSoundPaused((Episode) intent.getParcelableExtra("episode"));
        } else if ("com.taltalin.esm3ly.ACTION_EXIT".equals(action)) {
            if (mPlayUpdater != null)
                mPlayUpdater.onSoundStopped((Episode) intent.getParcelableExtra("episode"));
        } else if ("com.taltalin.esm3ly.ACTION_TIME_UPDATE".equals(action)) {
            if (mPlayUpdater != null)
                mPlayUpdater.onSoundTimeUpdated(intent.getIntExtra("duration", 0), intent.getIntExtra("currentPosition", 0));
        } else if ("com.taltalin.esm3ly.ACTION_BUFFERING".equals(action)) {
            if (mPlayUpdater != null) {
                // The buffering percent defaults to 0 when the sender omits it.
                mPlayUpdater.onBuffering((Episode) intent.getParcelableExtra("episode"), intent.getIntExtra("percent", 0));
            }
        } else if ("com.taltalin.esm3ly.ACTION_PREPARING".equals(action)) {
            if (mPlayUpdater != null)
                mPlayUpdater.onSoundPreparing((Episode) intent.getParcelableExtra("episode"));
        } else if ("com.taltalin.esm3ly.ACTION_ERROR".equals(action)) {
            if (mPlayUpdater != null)
                mPlayUpdater.onSoundError((Episode) intent.getParcelableExtra("episode"));
        } else if ("com.taltalin.esm3ly.ACTION_prepareLastEpisodeForPanel".equals(action)) {
            if (mPlayUpdater != null)
                mPlayUpdater.onSoundStoppedLastEpisodeForPanel((Episode) intent.getParcelableExtra("episode"));
        }

    }

}
