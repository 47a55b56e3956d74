/*
 * Holds the colours for the picker's status bar and toolbar, white until set; it is Serializable
 * so it can travel as an intent extra, and PickPreferences stores it as JSON.
 */
package com.talnevio.pickphotoview.model;

import android.graphics.Color;

import java.io.Serializable;

public class PickData implements Serializable{
    private int statusBarColor = Color.WHITE;
    private int toolbarColor = Color.WHITE;

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public void setStatusBarColor(int statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public int getToolbarColor() {
        return toolbarColor;
    }

    public void setToolbarColor(int toolbarColor) {
        this.toolbarColor = toolbarColor;
    }
}
