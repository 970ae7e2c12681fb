/*
 * Stand-in for ActiveAndroid's From (see com/activeandroid/ActiveAndroid.java): ActiveAndroid
 * isn't served by any registry here.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

/**
 * A SELECT * query on one model's table, run on Android's SQLite.
 */
public class From {

    private final Class<? extends Model> table;
    private String clause;
    private String[] arguments;
    private String limit;

    From(Class<? extends Model> table) {
        this.table = table;
    }

    /**
     * Each argument is bound as its text (toString), as the real library binds them, so SQLite
     * compares it by the column's affinity.
     */
    public From where(String clause, Object... args) {
        this.clause = clause;
        this.arguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.arguments[i] = args[i] == null ? null : args[i].toString();
        }
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    /**
     * The matching rows as new model objects; an empty list when none match.
     */
    public <T extends Model> List<T> execute() {
        return TableInfo.of(this.table).select(this.clause, this.arguments, this.limit);
    }
}
