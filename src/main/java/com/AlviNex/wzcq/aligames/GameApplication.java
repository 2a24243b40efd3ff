/*
 * Runs AppBootstrap right after the base context is attached, before onCreate, passing itself and
 * the framework Application class name.
 */
package com.AlviNex.wzcq.aligames;

import android.app.Application;
import android.content.Context;

import app.loader.AppBootstrap;

/**
 * Registers the update tasks and records the source APK before anything else runs.
 */
public class GameApplication extends Application {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppBootstrap.bootstrap(this, Application.class.getName());
    }
}
