/*
 * Shows a fixed text under a navigation bar. onCreateView inflates the layout and copies the text
 * and title from the arguments. On every onResume, the bar's title, back button and the text view
 * are filled again from those fields. The back button hands control to MainActivity.onBackPressed.
 */
package jp.minodex.guide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

/**
 * Created through newInstance; the caller must set an arguments Bundle before the view is built,
 * because onCreateView reads it without a null check.
 */
public class APIContentFragment extends CoreFragment {
    private View view;

    private String content;
    private String navigationBackText;

    public APIContentFragment() {
    }

    public static APIContentFragment newInstance() {
        APIContentFragment fragment = new APIContentFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's layout_* attributes are not applied
        // from the XML.
        this.view = inflater.inflate(R.layout.api_content_fragment, null);

        // get arguments
        this.content = getArguments().getString("content");
        // The argument keys here are "content" and "navigationTitleText"; the title goes into a
        // field inherited from the superclass.
        this.navigationTitleText = getArguments().getString("navigationTitleText");

        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both setup steps run on each resume, so the labels and text are set again whenever the
        // fragment returns to the front.
        setupNavigation();
        setupContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /*************************************************************************
     * Private Method                                                        *
     *************************************************************************/
    /**
     * setup navigation
     */
    private void setupNavigation() {
        // navigation
        LinearLayout navigation = (LinearLayout) this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
        // title
        View header = navigation.findViewById(R.id.navigation_title);
        TextView title = (TextView) header.findViewById(androidx.media.R.id.title);
        title.setText(this.navigationTitleText);
        //
        // left button
        //
        View leftButton = navigation.findViewById(R.id.left_button);
        ImageView leftButtonImage = (ImageView) leftButton.findViewById(androidx.preference.R.id.image);
        leftButtonImage.setImageResource(R.drawable.navigation_back_indicator);
        TextView leftButtonTitle = (TextView) leftButton.findViewById(androidx.media.R.id.title);
        // A back label is used only when it is set and shorter than 6 characters; for example, a
        // 5-character label is shown, while a 6-character one falls back to the default string.
        if(this.navigationBackText != null && navigationBackText.length() < 6) {
            leftButtonTitle.setText(this.navigationBackText);
        } else {
            leftButtonTitle.setText(getString(R.string.navigation_back_button_label));
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back goes through the MainActivity registered in AppConfig rather than this
                // fragment's host activity.
                MainActivity mainActivity = AppConfig.getInstance().getMainActivity();
                mainActivity.onBackPressed();
            }
        });
    }

    /**
     * setup content
     */
    private void setupContent() {
        // The content is set as plain text, so any markup in it is shown as written.
        TextView text = (TextView) this.view.findViewById(androidx.media.R.id.text);
        text.setText(this.content);
    }

}
