package com.taltalin.lzeezamoduleflux.core.models;

import com.orm.SugarRecord;

import java.util.List;

/**
 * A received push message, stored as a Sugar ORM row.
 */
public class Notification extends SugarRecord {

    private String title;
    private String message;
    /**
     * A podcast id or a URL, depending on type.
     */
    private String value;
    /**
     * "podcast" or "url".
     */
    private String type;
    private long receivedAt;

    public Notification() {
    }

    /**
     * @param receivedAt time in milliseconds, as a decimal string.
     */
    public Notification(String title, String message, String value, String type, String receivedAt) {
        this.title = title;
        this.message = message;
        this.value = value;
        this.type = type;
        this.receivedAt = Long.parseLong(receivedAt);
    }

    /**
     * @return every stored notification, newest first.
     */
    public static List<Notification> fromLocal() {
        return listAll(Notification.class, "RECEIVED_AT DESC");
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the receive time in milliseconds.
     */
    public long getReceivedAt() {
        return receivedAt;
    }
}
