/*
 * Stand-in for ActiveAndroid's Model (see ActiveAndroid.java): ActiveAndroid isn't served by any
 * registry here. A model is one row of its @Table in Android's SQLite.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/**
 * Superclass of the stored models. The row id is kept in the column "Id".
 */
public abstract class Model {

    private Long id;

    public final Long getId() {
        return this.id;
    }

    void setId(Long id) {
        this.id = id;
    }

    /**
     * Inserts the row when the model has no id yet, otherwise updates its row. Returns the id,
     * -1 when the insert failed.
     */
    public final Long save() {
        // Unlike ActiveAndroid's save, no content-change notice is sent for the model's URI.
        TableInfo tableInfo = TableInfo.of(getClass());
        SQLiteDatabase database = tableInfo.open();
        if (this.id == null) {
            this.id = database.insert(tableInfo.getName(), null, tableInfo.values(this));
        } else {
            database.update(tableInfo.getName(), tableInfo.values(this), "Id = ?", new String[] {String.valueOf(this.id)});
        }
        return this.id;
    }
}
