/*
 * Stand-in for ActiveAndroid's Select (see com/activeandroid/ActiveAndroid.java): ActiveAndroid
 * isn't served by any registry here.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a SELECT * query.
 */
public class Select {

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
