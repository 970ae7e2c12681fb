/*
 * Binds the shared map fetching of MapController to HomeFragment. Each hook forwards straight to
 * the fragment, which reports whether a part is already loaded and receives every fetched answer
 * as raw text. The controller keeps no state beyond the fragment it was built with.
 */
package jp.minodex.guide.net.controller;

import androidx.fragment.app.Fragment;

import jp.minodex.guide.fragment.HomeFragment;

/**
 * 地図画面(HomeFragment)のコントローラ
 *
 * Fetches the shelters, the elevation and the alert labels that the map shows.
 */
public class HomeController extends MapController {

    /** 地図画面 */
    private final HomeFragment fragment;

    /**
     * コンストラクタ
     *
     * @param fragment 地図画面
     */
    public HomeController(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Fragment getFragment() {
        return this.fragment;
    }

    @Override
    protected boolean hasPlaces() {
        return this.fragment.hasPlaces();
    }

    @Override
    protected boolean hasElevation() {
        return this.fragment.hasElevation();
    }

    @Override
    protected boolean hasLabel() {
        return this.fragment.hasLabel();
    }

    /**
     * The busy hooks map to the fragment's map-specific indicator methods rather than to a generic
     * indicator.
     */
    @Override
    protected void presentIndicator() {
        this.fragment.presentMapIndicator();
    }

    @Override
    protected void hideIndicator() {
        this.fragment.hideMapIndicator();
    }

    @Override
    protected void didFetchPlaces(String response) {
        this.fragment.setPlaces(response);
    }

    @Override
    protected void didFetchYellowPlaces(String response) {
        this.fragment.addYellowPlaces(response);
    }

    @Override
    protected void didFetchAEDPlaces(String response) {
        this.fragment.addAEDPlaces(response);
    }

    /**
     * isGoogle tells the fragment which of the two elevation requests produced the text.
     */
    @Override
    protected void didFetchElevation(String response, boolean isGoogle) {
        this.fragment.setElevation(response, isGoogle);
    }

    @Override
    protected void didFetchLabel(String response) {
        this.fragment.setLabel(response);
    }
}
