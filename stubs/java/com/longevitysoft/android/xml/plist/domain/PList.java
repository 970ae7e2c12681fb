/*
 * Stand-in for the plist parser's PList (see ../PListXMLParser.java): the parser isn't served by
 * any registry here.
 */
package com.longevitysoft.android.xml.plist.domain;

/**
 * A parsed plist document.
 */
public class PList {

    private final PListObject rootElement;

    public PList(PListObject rootElement) {
        this.rootElement = rootElement;
    }

    public PListObject getRootElement() {
        return this.rootElement;
    }
}
