package jp.minodex.core.json.commons;

/**
 * The labels of an area, the alerts shown on the map buttons: {"commons": [Commons…], "jmx":
 * [Commons…]}. It has the shape of IndexResponse, whose commons and jmx lists it reads.
 */
public class LabelResponse extends IndexResponse {
}
