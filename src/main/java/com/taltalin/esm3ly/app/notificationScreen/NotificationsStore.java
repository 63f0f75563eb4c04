/*
 * Holds the latest notifications list and turns actions into view events. A get action replaces
 * the list and posts NOTIFICATIONS_UPDATED; an error action is forwarded as ERROR with its
 * message. The fragment reads the list through getNotifications after the update event.
 */
package com.taltalin.esm3ly.app.notificationScreen;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.models.Notification;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class NotificationsStore extends Store {

    /**
     * Null until the first load; getNotifications creates it on demand.
     */
    private List<Notification> notifications =null;



    protected NotificationsStore(Context context, int componentId) {
        super(context, componentId);

    }

    @Override
    @Subscribe
    public void onAction(Action action) {
        switch (action.getType()) {
            case NotificationsActions.ACTION_GET_NOTIFICATIONS:
                addNotifications((List<Notification>) action.getData().get("notifications"));
                break;

            case NotificationsActions.ACTION_ERROR:
                mDispatcher.dispatch(NotificationsEvents.ERROR, "error", action.getData().get("error"));
                break;
        }
    }

    private void addNotifications(List<Notification> notificationsList) {
        // A null list is ignored and no update event is posted.
        if (notificationsList == null)
        {

            return ;
        }

        if (this.notifications == null)
            this.notifications = new ArrayList<>();
        // The contents are replaced in place rather than the reference swapped, so a list already
        // handed out by getNotifications sees the new items.
        this.notifications.clear();
        this.notifications.addAll(notificationsList);

        mDispatcher.dispatch(NotificationsEvents.NOTIFICATIONS_UPDATED);
    }

    /**
     * Returns the live list, not a copy, so callers that modify it change the store's contents.
     */
    public List<Notification> getNotifications() {
        if (this.notifications == null)
            this.notifications = new ArrayList<>();
        return notifications;
    }

    public void clearNotifications() {
        // Before the first load there is nothing to clear, so no event is posted either.
        if (this.notifications == null)
            return;
        this.notifications.clear();
        mDispatcher.dispatch(NotificationsEvents.NOTIFICATIONS_UPDATED);

    }
}
