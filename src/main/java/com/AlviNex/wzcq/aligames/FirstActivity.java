/*
 * On EnterGame, starts LoadManager's flow with this activity, MainActivity as the destination and
 * VersionFile.json as the version file.
 */
package com.AlviNex.wzcq.aligames;

import app.loader.LoadManager;

import my.alvinex.common.FirstActivityBase;

/**
 * Loading screen: checks the version server and updates, then enters MainActivity.
 */
public class FirstActivity extends FirstActivityBase {
    public static final String VERSION_FILE = "VersionFile.json";

    @Override
    public void EnterGame() {
        LoadManager.getInstance().start(this, MainActivity.class, VERSION_FILE);
    }
}
