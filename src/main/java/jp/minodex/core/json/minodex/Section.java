package jp.minodex.core.json.minodex;

/**
 * An entry of the "sections" array of a place response. The app reads nothing of it: sections are
 * only carried over when two place responses are merged.
 */
public class Section {
}
