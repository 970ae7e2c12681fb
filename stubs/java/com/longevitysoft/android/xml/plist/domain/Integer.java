/*
 * Stand-in for the plist parser's Integer (see ../PListXMLParser.java): the parser isn't served by
 * any registry here.
 */
package com.longevitysoft.android.xml.plist.domain;

/**
 * A plist integer.
 */
public class Integer implements PListObject {

    private final java.lang.Integer value;

    public Integer(java.lang.Integer value) {
        this.value = value;
    }

    public java.lang.Integer getValue() {
        return this.value;
    }
}
