/*
 * Stand-in for the plist parser's String (see ../PListXMLParser.java): the parser isn't served by
 * any registry here.
 */
package com.longevitysoft.android.xml.plist.domain;

/**
 * A plist string.
 */
public class String implements PListObject {

    private final java.lang.String value;

    public String(java.lang.String value) {
        this.value = value;
    }

    public java.lang.String getValue() {
        return this.value;
    }
}
