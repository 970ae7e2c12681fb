/*
 * Stand-in for the plist parser's Array (see ../PListXMLParser.java): the parser isn't served by
 * any registry here.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

/**
 * A plist array, in document order.
 */
public class Array extends ArrayList<PListObject> implements PListObject {
}
