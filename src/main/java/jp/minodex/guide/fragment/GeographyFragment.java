/*
 * Shows a browsable geography list that starts from a default URL or from the href of a parcelled
 * item, with a search bar that starts hidden. onCreateView reads the item and back label, computes
 * the URL, clears listView and sets up the navigation. onResume sends a screen label, then either
 * switches to the offline screen from CoreFragment or builds the list once for the current view.
 * presentSearchBar and hideSearchBar toggle the search bar, and Enter in its text field hands the
 * query to the adapter's search.
 */
package jp.minodex.guide.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.list.adapter.GeographyAdapter;
import jp.minodex.guide.list.item.GeographyItem;
import jp.talsaren.pref.bousai.R;

public class GeographyFragment extends CoreFragment {

    private GeographyItem item;
    private String URLString;
    private GeographyAdapter adapter;

    private AmazingListView listView;

    private InputMethodManager inputMethodManager;
    private String navigationBackText;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if(getArguments() != null){
            item               = getArguments().getParcelable("item");
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        URLString = URLStringFactory.URLStringForInitialGeography();
        // A passed item replaces the initial URL with its own href; without one the initial
        // geography URL is loaded.
        if(item != null){ URLString = item.getHref(); }

        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        view = inflater.inflate(R.layout.geography_fragment,null);
        // Clearing the list reference ties it to this view: onResume builds a list only while it
        // is null, so a recreated view gets a new list and later resumes keep the current one.
        listView = null;
        // The lambda's view parameter is the touched root; focus moves there and the touch stays
        // unconsumed for child views.
        view.setOnTouchListener((view, event) -> {
            view.requestFocus();
            return false;
        });

        setupNavigation();
        hideSearchBar();

        return view;
    }

    @Override
    public void onResume(){
        // Sent on every resume before the network check, so it goes out whether or not the device
        // is online.
        AppUtil.gaiSend(getActivity(), "避難所リスト");

        super.onResume();
        // A missing main activity is handled like a lost connection, which also keeps
        // isNetworkConnected from being called on null.
        if(AppConfig.getInstance().getMainActivity() == null || AppConfig.getInstance().getMainActivity().isNetworkConnected() == false){
            setupOffline();
        }else if(listView == null){
            setupList();
        }
    }

    private void setupNavigation(){
        LinearLayout navigation = view.findViewById(jp.minodex.java.ui.R.id.navigation);

        View navigationTitle    = navigation.findViewById(R.id.navigation_title);
        navigationTitleText         = getString(R.string.geography_initial_title_label);
        if(item != null){ navigationTitleText = item.getTitle(); }
        ((TextView)navigationTitle.findViewById(R.id.title)).setText(navigationTitleText);

        View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView)leftButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        TextView leftButtonTitle = leftButton.findViewById(R.id.title);
        // Back labels of five characters or fewer are shown as given; anything else uses the
        // default back text.
        if(navigationBackText != null && navigationBackText.length() < 6){
            leftButtonTitle.setText(navigationBackText);
        }else{
            leftButtonTitle.setText(getString(R.string.navigation_back_button_label));
        }
        leftButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());

        navigation.findViewById(R.id.right_button).setVisibility(View.GONE);
    }

    public void setupList(){
        adapter = new GeographyAdapter(this, URLString);

        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        listView = new AmazingListView(getActivity());
        listView.setDivider(divider);
        listView.setDividerHeight(1);
        listView.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
        listView.setItemsCanFocus(true);

        listView.setAdapter(adapter);

        LinearLayout listLayout = view.findViewById(R.id.list_layout);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        listLayout.addView(listView, layoutParam);
    }

    public void presentSearchBar(){
        LinearLayout searchBar = (LinearLayout)view.findViewById(androidx.appcompat.R.id.search_bar);
        searchBar.setVisibility(View.VISIBLE);

        EditText searchText = searchBar.findViewById(R.id.search_edit_text);
        // Only an Enter key-down is handled. The keyboard is hidden either way, but the event is
        // consumed only when an adapter exists to run the search, so before setupList it passes
        // through.
        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    if(adapter == null){
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return false;
                    }else{
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        adapter.search(searchText.getText().toString());
                        return true;
                    }
                }else{
                    return false;
                }
            }
        });
        // Hides the keyboard as soon as the text field loses focus, for example when the root view
        // takes focus on touch.
        searchText.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus == false){
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
    }

    /**
     * Called from onCreateView, so the bar stays hidden until presentSearchBar is called.
     */
    public void hideSearchBar(){
        LinearLayout searchBar = view.findViewById(androidx.appcompat.R.id.search_bar);
        searchBar.setVisibility(View.GONE);
    }

    @Override
    public void setupOffline(){
        super.setupOffline();

        View navigation = offline.findViewById(jp.minodex.java.ui.R.id.navigation);
        ((TextView)navigation.findViewById(R.id.navigation_title).findViewById(R.id.title)).setText(getString(R.string.geography_initial_title_label));
    }

    /**
     * Returns the item read from the arguments, or null when none was passed.
     */
    public GeographyItem getItem(){
        return item;
    }
}
