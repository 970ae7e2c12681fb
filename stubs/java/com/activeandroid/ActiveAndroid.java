/*
 * Stand-in for ActiveAndroid (com.activeandroid): it isn't served by any registry here. Models are
 * kept in Android's own SQLite, in the database "Application.db".
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database and runs its transactions. A model's table is made when the model is first
 * saved or queried.
 */
public final class ActiveAndroid {

    private static final String DATABASE_NAME = "Application.db";

    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        // Empty onCreate and onUpgrade, unlike ActiveAndroid, whose helper makes every model's
        // table when the database is created; here TableInfo.open makes tables on first use.
        ActiveAndroid.helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (ActiveAndroid.helper != null) {
            ActiveAndroid.helper.close();
            ActiveAndroid.helper = null;
        }
    }

    /**
     * The open database; initialize must have run.
     */
    public static SQLiteDatabase getDatabase() {
        SQLiteOpenHelper openHelper;
        synchronized (ActiveAndroid.class) {
            openHelper = ActiveAndroid.helper;
        }
        if (openHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) wasn't called");
        }
        return openHelper.getWritableDatabase();
    }

    /**
     * Begins a transaction of the calling thread; endTransaction rolls it back unless
     * setTransactionSuccessful was called.
     */
    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
