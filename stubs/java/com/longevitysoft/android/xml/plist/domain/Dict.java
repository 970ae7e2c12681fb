/*
 * Stand-in for the plist parser's Dict (see ../PListXMLParser.java): the parser isn't served by
 * any registry here.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * A plist dict. Each getter returns null for a missing key and throws ClassCastException when the
 * key holds another kind of value.
 */
public class Dict implements PListObject {

    private final Map<java.lang.String, PListObject> configuration = new HashMap<>();

    public void put(java.lang.String key, PListObject value) {
        this.configuration.put(key, value);
    }

    public String getConfiguration(java.lang.String key) {
        return (String) this.configuration.get(key);
    }

    public Integer getConfigurationInteger(java.lang.String key) {
        return (Integer) this.configuration.get(key);
    }

    public Array getConfigurationArray(java.lang.String key) {
        return (Array) this.configuration.get(key);
    }
}
