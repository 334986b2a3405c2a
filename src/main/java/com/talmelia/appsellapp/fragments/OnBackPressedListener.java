package com.talmelia.appsellapp.fragments;

/**
 * A screen that handles the back key and the bar's back button itself.
 */
public interface OnBackPressedListener {
    void onBackPressed();
}
