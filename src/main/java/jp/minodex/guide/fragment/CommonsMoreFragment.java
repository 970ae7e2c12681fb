/*
 * Shows a list screen for one commons entry. onCreateView reads the parcelled commons object and
 * the category, prefecture, city and back-label strings from the arguments, inflates the layout
 * and fills the navigation bar, and onResume then builds the list. The view and
 * navigationTitleText fields come from CoreFragment. Every resume discards the previous list view
 * and builds a fresh adapter and list, so the adapter is recreated with the same category,
 * prefecture and city each time the screen returns.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.list.adapter.CommonsMoreAdapter;
import jp.talsaren.pref.bousai.R;

public class CommonsMoreFragment extends CoreFragment {

    private Commons commons;
    private String category;
    private String prefecture;
    private String city;
    private CommonsMoreAdapter adapter;
    private AmazingListView listView;
    private String navigationBackText;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Without arguments all five fields stay null, so the title falls back to the default
        // label and the adapter receives null category, prefecture and city.
        if(getArguments() != null){
            commons            = getArguments().getParcelable("commons");
            category           = getArguments().getString("category");
            prefecture         = getArguments().getString("prefecture");
            city               = getArguments().getString("city");
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        view = inflater.inflate(R.layout.commons_more_fragment, null);
        // Touching an empty part of the screen moves focus to the root view; returning false
        // leaves the touch unconsumed so child views still receive it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                view.requestFocus();
                return false;
            }
        });

        setupNavigation();

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        setupList();
    }

    private void setupNavigation(){
        LinearLayout navigation = (LinearLayout)view.findViewById(jp.minodex.java.ui.R.id.navigation);

        View navigationTitle    = navigation.findViewById(R.id.navigation_title);
        navigationTitleText         = getString(R.string.commons_more_initial_title_label);
        if(commons != null) { navigationTitleText = commons.getPn_title(); }
        ((TextView)navigationTitle.findViewById(R.id.title)).setText(navigationTitleText);

        View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView)leftButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        TextView leftButtonTitle = (TextView)leftButton.findViewById(R.id.title);
        // Only labels shorter than six characters are used on the button: a five-character label
        // is shown as given, while a six-character or null label falls back to the generic back
        // label.
        if(navigationBackText != null && navigationBackText.length() < 6){
            leftButtonTitle.setText(navigationBackText);
        }else{
            leftButtonTitle.setText(getString(R.string.navigation_back_button_label));
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });

        navigation.findViewById(R.id.right_button).setVisibility(View.GONE);
    }

    private void setupList(){
        // setupList runs on every resume, so the list from the previous resume is detached first;
        // without this each resume would stack another list into list_layout.
        if(listView != null && listView.getParent() != null){
            ((ViewGroup)listView.getParent()).removeView(listView);
        }
        adapter = new CommonsMoreAdapter(this, category, prefecture, city);

        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        listView = new AmazingListView(getActivity());
        listView.setDivider(divider);
        listView.setDividerHeight(1);
        // Inflating with the list as parent but attachToRoot false gives the header the list's
        // layout params without adding it as a child of the list.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, listView, false));
        listView.setItemsCanFocus(true);

        listView.setAdapter(adapter);

        LinearLayout listLayout = (LinearLayout)view.findViewById(R.id.list_layout);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        listLayout.addView(listView, layoutParam);
    }

}
