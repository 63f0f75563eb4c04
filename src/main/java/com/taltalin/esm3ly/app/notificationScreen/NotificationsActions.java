/*
 * Action type names that NotificationsActionsCreator dispatches and NotificationsStore handles.
 */
package com.taltalin.esm3ly.app.notificationScreen;

public interface NotificationsActions {
    String ACTION_GET_NOTIFICATIONS = "action_get_notifications";
    String ACTION_ERROR = "action_error";
}
