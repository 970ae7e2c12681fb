/*
 * Binds MapController's shared fetching to PlaceMapFragment, forwarding every hook directly to the
 * fragment. The fragment reports what it already shows and receives each answer as raw response
 * text. Apart from the fragment given at construction, the controller holds no state.
 */
package jp.minodex.guide.net.controller;

import androidx.fragment.app.Fragment;

import jp.minodex.guide.fragment.PlaceMapFragment;

/**
 * 避難所地図画面(PlaceMapFragment)のコントローラ
 *
 * Fetches the places, the elevation and the alert labels of the shelter map.
 */
public class PlaceMapController extends MapController {

    /** 地図画面 */
    private final PlaceMapFragment fragment;

    /**
     * コンストラクタ
     *
     * @param fragment 地図画面
     */
    public PlaceMapController(PlaceMapFragment fragment) {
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
     * The indicator hooks call the fragment's generic presentIndicator and hideIndicator methods.
     */
    @Override
    protected void presentIndicator() {
        this.fragment.presentIndicator();
    }

    @Override
    protected void hideIndicator() {
        this.fragment.hideIndicator();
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

    @Override
    protected void didFetchElevation(String response, boolean isGoogle) {
        // Through isGoogle, the fragment learns whether the elevation text came from the Google
        // request or from the first one.
        this.fragment.setElevation(response, isGoogle);
    }

    @Override
    protected void didFetchLabel(String response) {
        this.fragment.setLabel(response);
    }
}
