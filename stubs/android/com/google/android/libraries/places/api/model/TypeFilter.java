package com.google.android.libraries.places.api.model;

/** STAND-IN for the Places SDK's TypeFilter (not served here); the app asks for addresses only. */
public enum TypeFilter { ADDRESS }
