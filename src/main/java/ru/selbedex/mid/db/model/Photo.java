/*
 * Holds a bitmap together with the path it was stored under and a flag that marks a default entry.
 */
package ru.selbedex.mid.db.model;

import android.graphics.Bitmap;

public class Photo {
    protected String storagePath;
    protected Boolean defaultItem;
    protected Bitmap photo;

    public Photo(Bitmap photo, String storagePath, Boolean defaultItem) {
        this.photo = photo;
        this.storagePath = storagePath;
        this.defaultItem = defaultItem;
    }

    /**
     * Builds an entry with no bitmap and an empty path, carrying only the default flag.
     */
    public Photo(Boolean defaultItem) {
        this.photo = null;
        this.storagePath = "";
        this.defaultItem = defaultItem;
    }

    public Bitmap getPhoto() {
        return this.photo;
    }

    public String getStoragePath() {
        return this.storagePath;
    }

    public Boolean isDefault() {
        return this.defaultItem;
    }
}
