/*
 * Event type names that NotificationsStore posts and NotificationsFragment reacts to.
 */
package com.taltalin.esm3ly.app.notificationScreen;

public interface NotificationsEvents {
    String NOTIFICATIONS_UPDATED = "notifications_updated";
    String ERROR = "error";
}
