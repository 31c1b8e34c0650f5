/*
 * Keeps one lazily created loading overlay for the whole app. It is inflated once, from the first
 * inflater and parent it is given, and that same view is then moved between parents as screens
 * show and hide it.
 */
package com.dalretix.utilities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalretix.R;

/**
 * One loading overlay shared by every screen; it stands over one parent at a time.
 */
public class ProgressIndicator {

    private static ProgressIndicator instance;
    private View indicator;

    public static ProgressIndicator getInstance() {
        if (instance == null) {
            instance = new ProgressIndicator();
        }
        return instance;
    }

    public void displayProgressIndicator(LayoutInflater inflater, ConstraintLayout parent) {
        if (indicator == null) {
            indicator = inflater.inflate(R.layout.loading_modal, parent, false);
        }
        if (indicator.getParent() == parent) {
            return;
        }
        // A view can have only one parent, so it is detached from the previous screen first;
        // otherwise addView would throw.
        if (indicator.getParent() != null) {
            ((ViewGroup) indicator.getParent()).removeView(indicator);
        }
        parent.addView(indicator);
    }

    public void removeProgressIndicator(ConstraintLayout parent) {
        if (indicator != null && indicator.getParent() == parent) {
            parent.removeView(indicator);
        }
    }
}
