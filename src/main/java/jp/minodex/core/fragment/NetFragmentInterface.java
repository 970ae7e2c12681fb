/*
 * Three overloads of one background fetch, picked at compile time by the type of listener passed.
 */
package jp.minodex.core.fragment;

/**
 * Fetching a URL in the background; the listener's type picks what the body is read as.
 */
public interface NetFragmentInterface {
    void fetch(String URL, NetFragment.StringListener listener);

    void fetch(String URL, NetFragment.BitmapListener listener);

    void fetch(String URL, NetFragment.ByteArrayListener listener);
}
