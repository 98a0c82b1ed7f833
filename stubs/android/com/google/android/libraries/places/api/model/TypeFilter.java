// Stand-in for the Google Places SDK (not served by any registry): only the members the app calls, answering from the stand-in backend's places.
package com.google.android.libraries.places.api.model;

/** STAND-IN for the Places SDK's TypeFilter (not served here); the app asks for addresses only. */
public enum TypeFilter { ADDRESS }
