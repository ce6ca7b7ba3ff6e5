package com.dornevia.jchavez17.smarttrack;

/**
 * One entry of the notifications list. Built from an id alone when a detail is opened from an
 * alert, so the other fields may be null.
 */
public class Notification {

    private String id;
    private String title;
    private String icon;
    private String deviceName;
    private boolean seen;

    /**
     * Only id is set. title, icon and deviceName stay null and seen is false, so list code must
     * allow for them.
     */
    public Notification(String id) {
        this.id = id;
    }

    public Notification(String id, String title, String icon, String deviceName, boolean seen) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.deviceName = deviceName;
        this.seen = seen;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isSeen() {
        return seen;
    }
}
