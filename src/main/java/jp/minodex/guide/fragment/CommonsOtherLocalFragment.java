/*
 * Shows the list for one local commons area. onCreateView reads the parcelled local object, the
 * prefecture and the back label from the arguments, derives the request URL from the local's id,
 * inflates the layout and fills the navigation bar. onResume calls setupList, which builds the
 * adapter and list only when the current list_layout does not already hold the list. Returning to
 * the screen therefore keeps the loaded list, while a newly created view gets a new one.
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
import jp.minodex.core.json.commons.Local;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.list.adapter.CommonsOtherLocalAdapter;
import jp.talsaren.pref.bousai.R;

public class CommonsOtherLocalFragment extends CoreFragment {

    private Local local;
    private String prefecture;
    private String URLString;

    private AmazingListView listView;
    private CommonsOtherLocalAdapter adapter;
    private String navigationBackText;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if(getArguments() != null){
            local              = getArguments().getParcelable("local");
            prefecture         = getArguments().getString("prefecture");
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        // With no local the URL is built from a null id; a parcelled local replaces it with the
        // URL for its own id.
        URLString = URLStringFactory.URLStringForCommonsLocal(null);
        if(local != null){
            URLString = URLStringFactory.URLStringForCommonsLocal(local.getId());
        }

        view = inflater.inflate(R.layout.commons_other_local_fragment, null);
        // Focus moves to the root on touch, and returning false leaves the touch for child views.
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
        navigationTitleText         = getString(R.string.commons_other_local_initial_title_label);
        if(local != null){ navigationTitleText = local.getName(); }
        ((TextView)navigationTitle.findViewById(R.id.title)).setText(navigationTitleText);

        View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView)leftButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        TextView leftButtonTitle = (TextView)leftButton.findViewById(R.id.title);
        // Labels of five characters or fewer are shown as given; longer or missing labels use the
        // default back text.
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
        // The listView field outlives onCreateView, so it is compared with the current
        // list_layout: after the view is recreated, the old list belongs to the old layout, the
        // check fails and a new list is built for the new view.
        if(listView != null && listView.getParent() == view.findViewById(R.id.list_layout)){ return; }
        // The adapter receives this fragment, the URL computed in onCreateView, the local and the
        // prefecture, so onCreateView must have run before the first resume.
        adapter = new CommonsOtherLocalAdapter(this, URLString, local, prefecture );

        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        listView = new AmazingListView(getActivity());
        listView.setDivider(divider);
        listView.setDividerHeight(1);
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, listView, false));
        listView.setItemsCanFocus(true);

        listView.setAdapter(adapter);

        LinearLayout listLayout = (LinearLayout)view.findViewById(R.id.list_layout);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        listLayout.addView(listView, layoutParam);
    }

}
