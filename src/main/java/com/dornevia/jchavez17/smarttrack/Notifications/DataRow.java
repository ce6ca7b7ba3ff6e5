package com.dornevia.jchavez17.smarttrack.Notifications;

/**
 * One row of a notification detail; the type picks the row layout.
 */
public class DataRow {

    private String title;
    private String value;
    private String type;

    /**
     * There are no setters, so a row is fixed once built. type decides the layout it is shown
     * with.
     */
    public DataRow(String title, String value, String type) {
        this.title = title;
        this.value = value;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
