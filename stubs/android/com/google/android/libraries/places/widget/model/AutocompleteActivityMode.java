package com.google.android.libraries.places.widget.model;

/** STAND-IN for the Places SDK's AutocompleteActivityMode (not served here). */
public enum AutocompleteActivityMode { OVERLAY, FULLSCREEN }
