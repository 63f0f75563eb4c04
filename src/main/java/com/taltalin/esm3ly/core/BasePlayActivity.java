/*
 * Base activity for screens that follow PlayService playback. While resumed, it receives playback
 * broadcasts through a PlayReceiver that calls back into this activity as its PlayUpdater. On
 * every resume it asks the service to report its current state. Subclasses may also call
 * bindService() to get the service instance through onBoundService. The connection callbacks and
 * the bind and unbind helpers share mBound and mPlayService, and onStop always unbinds.
 */
package com.taltalin.esm3ly.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.taltalin.esm3ly.core.broadcastReceiver.PlayReceiver;
import com.taltalin.esm3ly.core.callbacks.PlayUpdater;
import com.taltalin.esm3ly.core.services.PlayService;
import com.taltalin.lzeezamoduleflux.appBaseScreen.BaseActivity;

public abstract class BasePlayActivity extends BaseActivity implements PlayUpdater {
    /**
     * True from onServiceConnected until unBindService or onServiceDisconnected; it guards against
     * binding and unbinding twice.
     */
    protected boolean mBound;
    protected PlayService mPlayService;
    private PlayReceiver playReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here and then registered and unregistered in matching onResume and onPause
        // calls.
        playReceiver = new PlayReceiver(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only actions listed here reach PlayReceiver; a new playback action must be added both
        // here and in PlayReceiver's dispatch.
        IntentFilter playFilters = new IntentFilter();
        playFilters.addAction("com.taltalin.esm3ly.ACTION_PLAY");
        playFilters.addAction("com.taltalin.esm3ly.ACTION_PAUSE");
        playFilters.addAction("com.taltalin.esm3ly.ACTION_EXIT");
        playFilters.addAction("com.taltalin.esm3ly.ACTION_TIME_UPDATE");
        playFilters.addAction("com.taltalin.esm3ly.ACTION_BUFFERING");
        playFilters.addAction("com.taltalin.esm3ly.ACTION_PREPARING");
        playFilters.addAction("com.taltalin.esm3ly.ACTION_GET_INFO");
        playFilters.addAction("com.taltalin.esm3ly.ACTION_ERROR");
        playFilters.addAction("com.taltalin.esm3ly.ACTION_prepareLastEpisodeForPanel");

        if (playReceiver != null) {
            registerReceiver(playReceiver, playFilters);
        }

        // Sends ACTION_GET_INFO to PlayService on every resume; startService also creates the
        // service if it is not running.
        Intent getInfoIntent = new Intent(getApplicationContext(), PlayService.class);
        getInfoIntent.setAction("com.taltalin.esm3ly.ACTION_GET_INFO");
        startService(getInfoIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playReceiver != null) {
            // Updates sent while paused are missed, and the next onResume requests the state
            // again.
            unregisterReceiver(playReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The service was also started with startService, so unbinding here does not stop it.
        unBindService();
    }

    /* PlayService  connection and functions*/

    public boolean isBound() {
        return mBound;
    }

    public PlayService getPlayService() {
        return mPlayService;
    }

    /**
     * To connect between Play service and its client
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to PlayService, cast the IBinder and get the PlayService instance
            PlayService.PlayBinder binder = (PlayService.PlayBinder) service;
            // The cast requires PlayService's onBind to return a PlayBinder.
            mPlayService = binder.getService();
            mBound = true;
            // Runs after mBound is set, so subclasses see isBound() as true inside onBoundService.
            onBoundService(mPlayService);

        }

        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the service connection is lost, not on a normal unbind;
            // mPlayService keeps its last reference.
            mBound = false;
        }
    };

    public abstract void onBoundService(PlayService mPlayService);

    /**
     * Bind service app UI
     */
    protected void bindService() {
        if (!mBound) {
            Intent intent = new Intent(BasePlayActivity.this, PlayService.class);
            // Starting the service before binding keeps it alive after the activity unbinds.
            startService(intent);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Unbind service app UI
     */
    protected void unBindService() {
        if (mBound) {
            unbindService(mServiceConnection);
            // Cleared by hand because onServiceDisconnected is not called for an explicit unbind.
            mBound = false;
        }
    }
}
