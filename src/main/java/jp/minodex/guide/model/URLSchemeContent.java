/*
 * Holds a deep-link Uri in a lazily created shared instance; dispose later interprets it against
 * the main activity, acting only on the "group" host.
 */
package jp.minodex.guide.model;

import android.content.Context;
import android.net.Uri;

import jp.minodex.core.net.URLStringFactory;
import jp.talsaren.pref.bousai.MainActivity;

public class URLSchemeContent {
    private final static String TAG = URLSchemeContent.class.getSimpleName();

    private static URLSchemeContent instance;
    private Uri data;
    private Context context;

    private URLSchemeContent() {

    }

    public static URLSchemeContent getInstance() {
        if (instance == null) {
            instance = new URLSchemeContent();
        }
        return instance;
    }

    public Uri getData() {
        return data;
    }

    public void setData(Uri data) {
        this.data = data;
    }

    /**
     * A missing Uri, host or path, or any host other than "group", does nothing. For a group link
     * the path is split on "/", so "/join/x/A/y/B" gives "", "join", "x", "A", "y", "B". The
     * second part must start with "join" and there must be more than five parts; the fourth and
     * sixth parts, here A and B, build the group URL.
     */
    public void dispose(MainActivity mainActivity) {
        if (data == null) return;

        String host = this.data.getHost();
        if (host == null) return;

        switch (host) {
            case "group":
                String path = this.data.getPath();
                if (path == null) return;

                String[] components = path.split("/");
                if (components.length < 2 || components[1].length() < 1) return;
                if (components[1].startsWith("join") && components.length > 5) {
                    mainActivity.presentGroup(URLStringFactory.URLForGroup(components[3], components[5]));
                }
                break;
        }
    }
}
