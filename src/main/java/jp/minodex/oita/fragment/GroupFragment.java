/*
 * Supplies a default "href" before the browser fragment uses its arguments. It fills a missing
 * value into the existing argument bundle, or into a new one that it then attaches.
 */
package jp.minodex.oita.fragment;

import android.os.Bundle;

import jp.minodex.core.net.URLStringFactory;
import jp.minodex.kihoku.fragment.KihokuWebBrowserFragment;

/**
 * The family-group page in the in-app browser. It opens the "href" argument (a group to join, or
 * the group list) and, without one, the user's own group index for the stored UUID.
 */
public class GroupFragment extends KihokuWebBrowserFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first, so it sees the arguments before the default is filled
        // in.
        super.onCreate(savedInstanceState);
        // An existing bundle is changed in place; the fragment already holds that same object.
        Bundle arguments = this.getArguments() != null ? this.getArguments() : new Bundle();
        if (arguments.getString("href", null) == null) {
            arguments.putString("href", URLStringFactory.URLForGroup());
        }
        // Only a newly made bundle needs attaching.
        if (this.getArguments() == null) {
            this.setArguments(arguments);
        }
    }
}
