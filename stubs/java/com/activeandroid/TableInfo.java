/*
 * Part of the stand-in for ActiveAndroid (see ActiveAndroid.java): ActiveAndroid isn't served by
 * any registry here.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A model class's table, read from its @Table and @Column annotations: makes the table and maps
 * rows onto objects. A String field is a TEXT column, a Model field an INTEGER column holding the
 * referenced row's id.
 */
public final class TableInfo {

    private final Class<? extends Model> type;
    private final String name;
    private final List<Field> columns = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        this.name = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    this.columns.add(field);
                }
            }
        }
    }

    /**
     * Reads the annotations anew on every call, where ActiveAndroid builds one TableInfo per model
     * and keeps it in its cache.
     */
    public static TableInfo of(Class<? extends Model> type) {
        return new TableInfo(type);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Opens the database and makes the table if it isn't there yet.
     */
    public SQLiteDatabase open() {
        // CREATE TABLE IF NOT EXISTS runs before every save and select, since no table is made
        // when the database is created.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + this.name + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : this.columns) {
            sql.append(", ").append(columnName(field)).append(isReference(field) ? " INTEGER" : " TEXT");
        }
        SQLiteDatabase database = ActiveAndroid.getDatabase();
        database.execSQL(sql.append(")").toString());
        return database;
    }

    private static String columnName(Field field) {
        String columnName = field.getAnnotation(Column.class).name();
        return columnName.isEmpty() ? field.getName() : columnName;
    }

    private static boolean isReference(Field field) {
        if (Model.class.isAssignableFrom(field.getType())) {
            return true;
        }
        // Only String and Model fields are allowed; ActiveAndroid also maps numbers, booleans and
        // other types to columns.
        if (field.getType() != String.class) {
            throw new IllegalArgumentException("Unsupported column type " + field.getType().getName() + " of " + field.getName());
        }
        return false;
    }

    ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : this.columns) {
                Object value = field.get(model);
                if (isReference(field)) {
                    values.put(columnName(field), value == null ? null : ((Model) value).getId());
                } else {
                    values.put(columnName(field), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Runs SELECT * on the table with the clause, whose arguments are bound as text, and makes one
     * object for each row.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> select(String clause, String[] arguments, String limit) {
        String sql = "SELECT * FROM " + this.name + (clause == null ? "" : " WHERE " + clause) + (limit == null ? "" : " LIMIT " + limit);
        List<T> models = new ArrayList<>();
        try (Cursor cursor = open().rawQuery(sql, arguments)) {
            while (cursor.moveToNext()) {
                models.add((T) load(cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't make " + this.type.getName(), e);
        }
        return models;
    }

    /**
     * A referenced row that no longer exists reads as null.
     */
    @SuppressWarnings("unchecked")
    private Model load(Cursor cursor) throws ReflectiveOperationException {
        Model model = this.type.getDeclaredConstructor().newInstance();
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
        for (Field field : this.columns) {
            int index = cursor.getColumnIndexOrThrow(columnName(field));
            if (cursor.isNull(index)) {
                field.set(model, null);
            } else if (isReference(field)) {
                List<Model> referenced = of((Class<? extends Model>) field.getType())
                        .select("Id = ?", new String[] {cursor.getString(index)}, "1");
                field.set(model, referenced.isEmpty() ? null : referenced.get(0));
            } else {
                field.set(model, cursor.getString(index));
            }
        }
        return model;
    }
}
