/*
 * Stand-in for the plist parser com.longevitysoft.android.xml.plist: it isn't served by any
 * registry here. A SAX handler building the plist's objects.
 */
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a PList from the elements plist, dict (with key), array, string and integer. The plist's
 * DTD is not fetched.
 */
public class PListXMLHandler extends DefaultHandler {

    private final Deque<PListObject> containers = new ArrayDeque<>();
    /** The key each open container will be put under in its parent dict. */
    private final Deque<String> containerKeys = new LinkedList<>();
    private final StringBuilder text = new StringBuilder();
    private String key;
    private PList plist;

    public PList getPlist() {
        return this.plist;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() {
        this.containers.clear();
        this.containerKeys.clear();
        this.key = null;
        this.plist = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        this.text.setLength(0);
        switch (qName) {
            case "dict":
                this.containers.push(new Dict());
                this.containerKeys.push(this.key);
                break;
            case "array":
                this.containers.push(new Array());
                this.containerKeys.push(this.key);
                break;
            case "plist":
            case "key":
            case "string":
            case "integer":
                break;
            default:
                // Elements such as real, true, false, date and data are refused here, while the
                // real library's handler builds values for them.
                throw new SAXException("Unsupported plist element <" + qName + ">");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        this.text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        switch (qName) {
            case "dict":
            case "array":
                PListObject container = this.containers.pop();
                this.key = this.containerKeys.pop();
                add(container);
                break;
            case "key":
                this.key = this.text.toString();
                break;
            case "string":
                add(new com.longevitysoft.android.xml.plist.domain.String(this.text.toString()));
                break;
            case "integer":
                try {
                    add(new com.longevitysoft.android.xml.plist.domain.Integer(Integer.valueOf(this.text.toString().trim())));
                } catch (NumberFormatException e) {
                    throw new SAXException("Bad plist integer: " + this.text, e);
                }
                break;
            default:
                break;
        }
        this.text.setLength(0);
    }

    /**
     * Puts a finished value into the open array or dict, or makes it the root.
     */
    private void add(PListObject object) throws SAXException {
        PListObject container = this.containers.peek();
        if (container == null) {
            this.plist = new PList(object);
        } else if (container instanceof Array) {
            ((Array) container).add(object);
        } else {
            if (this.key == null) {
                throw new SAXException("A plist dict value has no key");
            }
            ((Dict) container).put(this.key, object);
            this.key = null;
        }
    }
}
