// Stand-in for the Google Places SDK (not served by any registry): only the members the app calls, answering from the stand-in backend's places.
package com.google.android.libraries.places.widget.model;

/** STAND-IN for the Places SDK's AutocompleteActivityMode (not served here). */
public enum AutocompleteActivityMode { OVERLAY, FULLSCREEN }
