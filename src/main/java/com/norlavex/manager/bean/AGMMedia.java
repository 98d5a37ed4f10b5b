package com.norlavex.manager.bean;

/**
 * One image row of the media store, as AGMScreenshotContentObserver reads it.
 */
public class AGMMedia {
    private long id;
    private String data;
    private String displayName;
    private long dateAdded;
    private String mineTyp;

    public AGMMedia(long id, String data, String displayName, long dateAdded, String mineTyp) {
        this.id = id;
        this.data = data;
        this.displayName = displayName;
        this.dateAdded = dateAdded;
        this.mineTyp = mineTyp;
    }

    public long getId() {
        return id;
    }

    /** The file path of the image. */
    public String getData() {
        return data;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Seconds since the epoch, as the media store keeps it. */
    public long getDateAdded() {
        return dateAdded;
    }

    public String getMineTyp() {
        return mineTyp;
    }
}
