/*
 * Wraps exactly one JSONObject or JSONArray, chosen by the constructor and recorded in type.
 * Lookups go through the private opt methods, which treat JSON null like a missing entry so that
 * every getter can fall back to its default. Object and array getters return fresh wrappers around
 * nested values, so lookups can be chained. For Java serialization only type uses the default
 * mechanism, while the JSON itself is written as text by writeObject and parsed back by
 * readObject.
 */
package jp.minodex.java.util.wrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Null-safe wrapper over one org.json object or array. Each getter returns its default when the
 * key or index is missing, JSON null or of another type. It is Serializable so it can travel in
 * Intents and Bundles: the JSON text is written and parsed again on reading. Iterating gives the
 * entries of an array (or the values of an object) in order, each wrapped; an entry that is
 * neither an object nor an array is given as an empty object, so positions stay those of the array.
 */
public class JSONWrapper implements Serializable, Iterable<JSONWrapper> {

    /**
     * Fixed so that wrappers serialized with this class layout can be read back.
     */
    private static final long serialVersionUID = 1L;

    public enum JSONWrapperType {
        OBJECT, ARRAY
    }

    /**
     * Decides which of the two fields is set; length, iterator, toString and readObject all branch
     * on it.
     */
    public JSONWrapperType type;

    /**
     * These fields are transient because the org.json types are not Serializable; the text written
     * by writeObject stands in for them.
     */
    private transient JSONObject object;
    private transient JSONArray array;

    public JSONWrapper(JSONObject object) {
        this.type = JSONWrapperType.OBJECT;
        this.object = object;
    }

    public JSONWrapper(JSONArray array) {
        this.type = JSONWrapperType.ARRAY;
        this.array = array;
    }

    /**
     * @return the wrapped object, or null when this wraps an array
     */
    public JSONObject asObject() {
        return this.object;
    }

    /**
     * @return the wrapped array, or null when this wraps an object
     */
    public JSONArray asArray() {
        return this.array;
    }

    /**
     * @return the number of entries of the array, or of keys of the object
     */
    public int length() {
        if (this.type == JSONWrapperType.ARRAY) {
            return this.array.length();
        }
        return this.object.length();
    }

    private Object opt(String key) {
        // On an array wrapper every key lookup returns null, so the string-keyed getters give
        // their defaults.
        if (this.object == null || key == null) {
            return null;
        }
        Object value = this.object.opt(key);
        // JSONObject.NULL becomes null here, so {"a":null} behaves like an object without "a".
        return value == JSONObject.NULL ? null : value;
    }

    private Object opt(int index) {
        // On an object wrapper every index lookup gives null, and an index out of range also gives
        // null from JSONArray.opt.
        if (this.array == null) {
            return null;
        }
        Object value = this.array.opt(index);
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * @return the value as text, or null when the key is missing
     */
    public String getStr(String key) {
        return getStr(key, null);
    }

    /**
     * Numbers and booleans are given as their text.
     */
    public String getStr(String key, String defaultValue) {
        Object value = opt(key);
        // Nested objects and arrays give the default rather than their JSON text.
        if (value == null || value instanceof JSONObject || value instanceof JSONArray) {
            return defaultValue;
        }
        // For example, 12 gives "12" and true gives "true".
        return String.valueOf(value);
    }

    /**
     * @return the value as an int, or 0 when the key is missing or not a number
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Numeric text such as "12" counts as a number.
     */
    public Integer getInt(String key, Integer defaultValue) {
        Object value = opt(key);
        if (value instanceof Number) {
            // intValue truncates, so 3.9 gives 3.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // " 12 " is trimmed and gives 12; "12.5" or "abc" fails to parse and gives the
                // default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * The text "true" or "false" counts as a boolean.
     */
    public boolean getBool(String key, boolean defaultValue) {
        Object value = opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // The match is exact and case-sensitive, so "TRUE" or "yes" gives the default.
        if (value instanceof String && (value.equals("true") || value.equals("false"))) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    /**
     * @return the object under the key, or null when there is none
     */
    public JSONWrapper getObject(String key) {
        return getObject(key, null);
    }

    /**
     * @return the object under the key, else the default wrapped, or null for a null default
     */
    public JSONWrapper getObject(String key, JSONObject defaultValue) {
        Object value = opt(key);
        if (value instanceof JSONObject) {
            return new JSONWrapper((JSONObject) value);
        }
        // The default is wrapped only when it is used; a null default makes a miss return null,
        // which callers must check for.
        return defaultValue == null ? null : new JSONWrapper(defaultValue);
    }

    /**
     * @return the array under the key, or null when there is none
     */
    public JSONWrapper getArray(String key) {
        return getArray(key, null);
    }

    /**
     * @return the array under the key, else the default wrapped, or null for a null default
     */
    public JSONWrapper getArray(String key, JSONArray defaultValue) {
        Object value = opt(key);
        if (value instanceof JSONArray) {
            return new JSONWrapper((JSONArray) value);
        }
        return defaultValue == null ? null : new JSONWrapper(defaultValue);
    }

    /**
     * @return the object or array at the index, else the default wrapped, or null for a null default
     */
    public JSONWrapper getAt(int index, JSONObject defaultValue) {
        // Unlike getObjectAt, this also accepts arrays, so nested arrays keep their shape when
        // iterated.
        Object value = opt(index);
        if (value instanceof JSONObject) {
            return new JSONWrapper((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new JSONWrapper((JSONArray) value);
        }
        return defaultValue == null ? null : new JSONWrapper(defaultValue);
    }

    /**
     * @return the object at the index, or null when there is none
     */
    public JSONWrapper getObjectAt(int index) {
        return getObjectAt(index, null);
    }

    /**
     * @return the object at the index, else the default wrapped, or null for a null default
     */
    public JSONWrapper getObjectAt(int index, JSONObject defaultValue) {
        Object value = opt(index);
        if (value instanceof JSONObject) {
            return new JSONWrapper((JSONObject) value);
        }
        return defaultValue == null ? null : new JSONWrapper(defaultValue);
    }

    @Override
    public Iterator<JSONWrapper> iterator() {
        // Entries are collected into a list up front, so the iterator is a snapshot and later
        // changes to the JSON are not seen.
        List<JSONWrapper> entries = new ArrayList<>();
        if (this.type == JSONWrapperType.ARRAY) {
            for (int i = 0; i < this.array.length(); i++) {
                // Because of the empty-object default, [1, {"a":2}] gives an empty object and then
                // the object, keeping two entries.
                entries.add(getAt(i, new JSONObject()));
            }
        } else {
            Iterator<String> keys = this.object.keys();
            while (keys.hasNext()) {
                Object value = opt(keys.next());
                // Object values follow the same rule: arrays and objects are wrapped as they are,
                // and anything else becomes an empty object.
                entries.add(value instanceof JSONArray ? new JSONWrapper((JSONArray) value)
                        : new JSONWrapper(value instanceof JSONObject ? (JSONObject) value : new JSONObject()));
            }
        }
        return entries.iterator();
    }

    @Override
    public String toString() {
        // String.valueOf gives the JSON text, which is the form writeObject stores.
        return this.type == JSONWrapperType.ARRAY ? String.valueOf(this.array) : String.valueOf(this.object);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // defaultWriteObject stores type, and the JSON text follows it; readObject must read them
        // back in this order.
        out.defaultWriteObject();
        out.writeObject(toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // type has already been restored by defaultReadObject, so it decides how the text is
        // parsed; for example, "[1,2]" with ARRAY becomes a JSONArray.
        String text = (String) in.readObject();
        try {
            if (this.type == JSONWrapperType.ARRAY) {
                this.array = new JSONArray(text);
            } else {
                this.object = new JSONObject(text);
            }
        } catch (JSONException e) {
            // readObject may only throw IOException or ClassNotFoundException, so a parse error is
            // wrapped in an IOException.
            throw new IOException(e);
        }
    }
}
