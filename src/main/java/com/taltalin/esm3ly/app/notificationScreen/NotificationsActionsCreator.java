/*
 * Builds the notifications action from locally stored notifications and sends it on the
 * dispatcher. NotificationsStore matches the action type and reads the list from the
 * "notifications" data entry.
 */
package com.taltalin.esm3ly.app.notificationScreen;

import android.content.Context;

import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.models.Notification;

public class NotificationsActionsCreator  extends ActionsCreator {
    private ConnectionManager  connectionManager;

    protected NotificationsActionsCreator(Context context, int componentId) {
        super(context, componentId);
        connectionManager= ConnectionManagerProvider.getNewConnectionManager(context);
    }

    public void getNotifications()
    {

        // Runs synchronously: Notification.fromLocal reads the list when this is called, and the
        // store receives it under the "notifications" key.
        mDispatcher.dispatch(NotificationsActions.ACTION_GET_NOTIFICATIONS,"notifications", Notification.fromLocal());
    }




}
