/*
 * Stand-in for the plist parser com.longevitysoft.android.xml.plist: it isn't served by any
 * registry here. Parses Apple XML property lists with the platform's SAX parser.
 */
package com.longevitysoft.android.xml.plist;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Runs SAX over a plist document, feeding the handler set beforehand.
 */
public class PListXMLParser {

    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return this.handler;
    }

    /**
     * Parses the stream and closes it. The handler then holds the plist.
     */
    public void parse(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
        if (this.handler == null) {
            throw new IllegalStateException("Set a handler before parsing");
        }
        try (InputStream stream = inputStream) {
            SAXParserFactory.newInstance().newSAXParser().parse(stream, this.handler);
        }
    }
}
