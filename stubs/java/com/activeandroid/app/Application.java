/*
 * Stand-in for ActiveAndroid's Application (com.activeandroid.app): ActiveAndroid isn't served by
 * any registry here. Opens and closes the SQLite store as the real one does.
 */
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

/**
 * An application that opens ActiveAndroid's database when it is created.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }
}
