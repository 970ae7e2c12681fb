/*
 * Stand-in for org.json.XML of the org.json (JSON-java) library. The app uses only
 * XML.toJSONObject (streamline's WebAPIGETManager). The served org.json:json jar can't be used:
 * it brings its own org.json.JSONObject, JSONArray and JSONException, which would clash with
 * Android's org.json that the whole app is written against.
 *
 * toJSONObject turns an XML document into JSON as JSON-java does: an element becomes a key of its
 * parent; an element with only text becomes that text, one with attributes or children an object
 * (attributes as keys, text under "content"); a name that repeats becomes an array.
 */
package org.json;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

public class XML {

    public static JSONObject toJSONObject(String string) throws JSONException {
        final JSONObject root = new JSONObject();
        final Deque<JSONObject> objects = new ArrayDeque<>();
        final Deque<StringBuilder> texts = new ArrayDeque<>();
        objects.push(root);
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(string)), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    JSONObject element = new JSONObject();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        try {
                            // Attribute values stay strings, where JSON-java turns numeric and
                            // boolean ones into numbers and booleans.
                            element.put(attributes.getQName(i), attributes.getValue(i));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    objects.push(element);
                    texts.push(new StringBuilder());
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // Text split by child elements is joined into one string, where JSON-java
                    // keeps each piece under "content" as an array.
                    texts.peek().append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    JSONObject element = objects.pop();
                    String text = texts.pop().toString().trim();
                    try {
                        Object value = element;
                        if (element.length() == 0) {
                            // Text stays a string too, where JSON-java converts text such as "12"
                            // or "true" by default.
                            value = text;
                        } else if (!text.isEmpty()) {
                            element.put("content", text);
                        }
                        objects.peek().accumulate(qName, value);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        } catch (Exception e) {
            throw new JSONException("XML: " + e.getMessage());
        }
        return root;
    }
}
