package net.valdeza.turunjoukkoliikenne;

import android.app.Application;

import app.startup.AppInitializer;

/**
 * The app's Application: runs the start-up initialisation (trackers, SDK core, the reset of
 * stored login state after an update, the app language) before any screen is created.
 */
public class TransitApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new AppInitializer().onAppCreate(this, this);
    }
}
