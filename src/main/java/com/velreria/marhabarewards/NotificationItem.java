/*
 * Holds one notification's text fields. Only the read status can change after construction,
 * through its setter. The fields are package-private, so same-package code can also read them
 * directly.
 */
package com.velreria.marhabarewards;

/**
 * One notification shown by NotificationsAdapter. A read status of "0" means unread.
 */
public class NotificationItem {

    String id, time, title, description, readStatus;

    NotificationItem(String id, String time, String title, String description, String readStatus) {
        this.id = id;
        this.time = time;
        this.title = title;
        this.description = description;
        this.readStatus = readStatus;
    }

    public String getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getReadStatus() {
        return readStatus;
    }

    /**
     * The only mutable field, so a row can be marked read in place.
     */
    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }
}
