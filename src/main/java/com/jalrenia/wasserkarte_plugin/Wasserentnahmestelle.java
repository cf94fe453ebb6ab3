package com.jalrenia.wasserkarte_plugin;

import android.graphics.Bitmap;

/**
 * One water point: its name, position and the URL of its map icon. The icon bitmap is loaded
 * later and is never part of the JSON.
 */
public class Wasserentnahmestelle {
    private String name;
    private double latitude;
    private double longitude;
    private String iconUrl;
    private transient Bitmap bitmap;

    public Wasserentnahmestelle(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
