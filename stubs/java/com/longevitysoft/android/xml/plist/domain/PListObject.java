/*
 * Stand-in for the plist parser's PListObject (see ../PListXMLParser.java): the parser isn't
 * served by any registry here.
 */
package com.longevitysoft.android.xml.plist.domain;

/**
 * Any value of a plist: Array, Dict, String or Integer.
 */
public interface PListObject {
}
