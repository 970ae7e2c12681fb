/*
 * Shows one post article that arrives as a JSON string argument: a swipeable media carousel at the
 * top, a navigation bar, and a list of the article's content sections. onCreateView parses the
 * "article" argument and builds the carousel only when "medias" is a non-empty array. onResume
 * then builds the navigation bar and the list from that parsed article, so it depends on
 * onCreateView having set it; any failure there is caught and logged. Each carousel page is a
 * child fragment given the whole media array as a string plus its own index. It downloads its
 * image on a background thread, posts the result back through a Handler, and on tap opens the
 * video or photo through the hosting MainActivity.
 */
package jp.minodex.oita.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.net.HttpClient;
import jp.minodex.oita.model.OitaPostArticle;
import jp.minodex.oita.view.MeasuredListView;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OitaPostDetailFragment extends CoreFragment {

    /**
     * Log tag shared by the outer fragment, both nested adapters and the nested media fragment.
     */
    private static String TAG = "OitaPostRegistFormFragment";
    private OitaPostDetailListAdapter adapter;
    private JSONObject article;
    /**
     * Direction used when the page indicator is tapped; it flips at either end of the carousel, so
     * repeated taps bounce back and forth.
     */
    private boolean isCarouselForward = true;
    private View actionSheet;
    private Handler handler;
    /**
     * Kept so that setupList can remove the previous list before adding a new one when onResume
     * runs again.
     */
    private MeasuredListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Stored in the view field; every later findViewById in this class looks up children of
        // this inflated layout.
        view = inflater.inflate(R.layout.oita_post_detail_fragment, null);
        handler = new Handler();

        if (getArguments() != null) {
            String articleString = getArguments().getString("article");
            try {
                article = new JSONObject(articleString);
                // The has and instanceof checks come before getJSONArray, so a missing, null or
                // non-array "medias" hides the carousel instead of throwing.
                if (article.has("medias") && article.get("medias") instanceof JSONArray && article.getJSONArray("medias").length() > 0) {
                    setupViewPager(article.getJSONArray("medias"));
                } else {
                    view.findViewById(R.id.viewpager_layout).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // If parsing fails, article stays null; the setup in onResume then throws, and
                // that exception is caught and logged there.
                Log.e(TAG, "onCreateView: ", e);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches every exception, so a missing "is_training" or "contents" key leaves the screen
        // partly built instead of crashing the app.
        try {
            setupNavigation();
            setupList();
        } catch (Exception e) {
            Log.e(TAG, "onResume: ", e);
        }
    }

    private void setupViewPager(JSONArray _medias) {
        JSONArray medias = _medias;
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        CircleIndicator indicator =  view.findViewById(R.id.indicator);
        OitaPostDetailMediaPagerAdapter adapter = new OitaPostDetailMediaPagerAdapter(getChildFragmentManager(), medias);

        ImageButton btnLeft = view.findViewById(R.id.button_left);
        ImageButton btnRight = view.findViewById(R.id.button_right);
        ImageView btnVideo = view.findViewById(R.id.video);

        viewPager.setVisibility(View.VISIBLE);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each selection first shows both arrows and hides the video mark, then hides what
                // the new position needs. With 3 medias, position 0 hides left, position 2 hides
                // right, and position 1 shows both.
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.VISIBLE);
                btnVideo.setVisibility(View.GONE);

                if (position == 0) {
                    btnLeft.setVisibility(View.GONE);
                }
                if (position == medias.length() - 1) {
                    btnRight.setVisibility(View.GONE);
                }

                try {
                    JSONObject media = medias.getJSONObject(position);
                    // Only the exact mime type "video/mp4" shows the video mark; getString throws
                    // if "mime_type" is missing, and that is logged below.
                    if (media.getString("mime_type").equals("video/mp4")) {
                        btnVideo.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onPageSelected: ", e );
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        indicator.setViewPager(viewPager);
        // A tap steps one page in the current direction and reverses at the ends. With 3 pages,
        // taps starting at page 0 visit 1, 2, 1, 0, 1.
        indicator.setOnClickListener((view)-> {
            if(viewPager.getCurrentItem() == 0) { isCarouselForward = true;}
            if(viewPager.getCurrentItem() == medias.length() - 1) {isCarouselForward = false;}
            if(isCarouselForward) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });

        btnLeft.setOnClickListener((view)-> {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        });
        // The page-change listener only fires on later changes, so the state for the first page
        // (left arrow hidden, video mark) is set here directly.
        btnLeft.setVisibility(View.GONE);

        btnRight.setOnClickListener((view)-> {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        });

        try {
            JSONObject media = medias.getJSONObject(0);
            if (media.getString("mime_type").equals("video/mp4")) {
                btnVideo.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "onPageSelected: ", e );
        }

    }

    private void setupNavigation() throws Exception {

        // The title comes from the article together with its "is_training" flag; getBoolean throws
        // if that key is absent, and onResume catches it.
        String title = OitaPostArticle.getTitleOfTheme(article, article.getBoolean("is_training"));

        /* ナビゲーションバー */
        LinearLayout navigation = view.findViewById(jp.minodex.java.ui.R.id.navigation);

        // ナビゲーションバーのタイトル
        View title_navigation = navigation.findViewById(R.id.navigation_title);
        ((TextView)title_navigation.findViewById(androidx.media.R.id.title)).setText(title);

        // The back button hands off to the main activity's back handling, reached through the
        // AppConfig singleton rather than this fragment's own activity.
        View back_navigation = navigation.findViewById(R.id.left_button);
        String button_back_label = getString(R.string.navigation_back_button_label);
        ((TextView)back_navigation.findViewById(androidx.media.R.id.title)).setText(button_back_label);
        ((ImageView)back_navigation.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);

        back_navigation.setOnClickListener(view -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });

        // 右ボタン
        View fire = navigation.findViewById(R.id.right_button);
        // This screen has no right-hand action, so that slot is hidden.
        fire.setVisibility(View.GONE);
    }

    /**
     * One row per object in the article's "contents" array. The objects are copied into a list
     * when the adapter is built.
     */
    private class OitaPostDetailListAdapter extends BaseAdapter {
        private List<JSONObject> dataSource;
        private LayoutInflater layoutInflater;

        public OitaPostDetailListAdapter() {
            this.layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // dataSource is assigned before "contents" is read. If reading fails, the list keeps
            // whatever rows were added before the error, possibly none.
            try {
                dataSource = new ArrayList<JSONObject>();

                JSONArray contents = article.getJSONArray("contents");
                for (int i = 0; i < contents.length(); ++i)
                    dataSource.add(contents.getJSONObject(i));

            } catch (JSONException e) {
                Log.e(TAG, "OitaPostDetailListAdapter: ", e);
            }
        }

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no ids of their own, so the position doubles as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            JSONObject data = (JSONObject) getItem(position);
            // A recycled row view is reused as is; only a fresh one is inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.oita_post_detail_cell, parent, false);
            }

            TextView title = convertView.findViewById(androidx.media.R.id.title);
            TextView body = convertView.findViewById(R.id.body);

            try {
                // org.json's getString returns a JSON null as the text "null", which is why that
                // string is compared. In that case the title is shown in the body view and the
                // title view is hidden.
                if (data.getString("body") != null && !data.getString("body").equals("null")) {
                    title.setText(data.getString("title"));
                    body.setText(data.getString("body"));
                } else {
                    title.setVisibility(View.GONE);
                    body.setText(data.getString("title"));
                }
            } catch (JSONException e) {
                Log.e(TAG, "getView: ", e);
            }

            View view = convertView.findViewById(R.id.content_view);
            view.setOnClickListener(v -> {
                selectedAtPosition(position);
            });

            return convertView;
        }

        private void selectedAtPosition(int position) {
        }
    }

    /**
     * Runs on every resume and builds a new adapter from the current article, so the list always
     * reflects the parsed "contents".
     */
    private void setupList() {
        adapter = new OitaPostDetailListAdapter();
        ColorDrawable dividerColor = new ColorDrawable(getResources().getColor(R.color.white));
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_layout);

        // Without this removal, each resume would stack another list into the layout.
        if (listView != null)
            layout.removeView(listView);

        listView = new MeasuredListView(getActivity());
        listView.setDivider(dividerColor);
        // Rows are separated by a one-pixel white line.
        listView.setDividerHeight(1);
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);

        // The list is added at full width with wrap-content height inside list_layout.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates one media fragment per array entry. FragmentStatePagerAdapter destroys pages that
     * move off screen and recreates them through getItem.
     */
    private class OitaPostDetailMediaPagerAdapter extends FragmentStatePagerAdapter {

        private JSONArray medias;

        public OitaPostDetailMediaPagerAdapter(FragmentManager fm, JSONArray medias) {
            super(fm);
            this.medias = medias;
            Log.e(TAG, "OitaPostDetailMediaPagerAdapter: " + this.medias.toString());
        }

        @Override
        public Fragment getItem(int position) {
            // 該当するフラグメントを返す
            Log.e(TAG, "getItem: " + position );
            // Each page receives the whole array serialized plus its index, and parses it again
            // itself, so its arguments are enough to rebuild it.
            return OitaPostDetailMediaFragment.newInstance(position, medias.toString());
        }

        @Override
        public int getCount() {
            // A null array yields zero pages.
            return (medias != null) ? medias.length() : 0;
        }
    }

    /**
     * Public and static with arguments in a Bundle, so the system can recreate it with the
     * no-argument constructor and restore its index and media array.
     */
    public static class OitaPostDetailMediaFragment extends CoreFragment {

        private int index;
        private static final String ARG_INDEX = "index";
        private static final String ARG_JSON = "json";
        private JSONArray medias;
        private Handler handler;
        private Bitmap bitmap;

        public static OitaPostDetailMediaFragment newInstance(int index, String json) {
            OitaPostDetailMediaFragment fragment = new OitaPostDetailMediaFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_INDEX, index);
            args.putString(ARG_JSON, json);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created in onCreate on the main thread, so runnables posted from the download thread
            // run on the main thread.
            handler = new Handler();
            if (getArguments() != null) {
                try {
                    index = getArguments().getInt(ARG_INDEX);
                    String mediasString = getArguments().getString(ARG_JSON);
                    medias = new JSONArray(mediasString);
                } catch (JSONException e) {
                    Log.e(TAG, "onCreate: ", e );
                }
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.oita_post_detail_media_fragment, container, false);

            // A tap on a "video/mp4" entry opens the video with the media's JSON; any other entry
            // opens the photo at its typical image URL. The cast requires the host activity to be
            // MainActivity.
            view.setOnClickListener((view) -> {
                try {
                    JSONObject media = medias.getJSONObject(index);
                    if (media.getString("mime_type").equals("video/mp4")) {
                        ((MainActivity) getActivity()).presentOitaPostVideo(media.toString());
                    } else {
                        ((MainActivity) getActivity()).presentOitaPostPhoto(OitaPostArticle.URLStringForTypicalImage(media), null);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onCreateView: ", e );
                }
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                // Runs on every resume, so the image is loaded whenever the page becomes active
                // again.
                fetch(index);
            } catch (JSONException e) {
                Log.e(TAG, "onResume: ", e );
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Clearing the bitmap on pause means the next onResume downloads the image again
            // instead of reusing the old one.
            bitmap = null;
        }

        private void fetch(final Integer position) throws JSONException {

            // If a bitmap is already held, it is shown directly and no download starts.
            if (bitmap != null) {
                ImageView imageView = view.findViewById(R.id.image_view);
                imageView.setImageBitmap(bitmap);
                return;
            }

            // Guards against an index past the end. With 3 medias, position 3 returns before
            // showing the indicator.
            if (medias.length() <= position) return;

            // The loading indicator is shown before the download and hidden in the runnable posted
            // after the bitmap arrives.
            presentIndicator();
            // The URL is worked out on the calling thread, before the worker starts. Video entries
            // also go through this path, so their page shows an image.
            final String url = OitaPostArticle.URLStringForTypicalImage(medias.getJSONObject(position));

            new Thread(() -> {

                try {
                    // The download runs off the main thread; the views are updated only inside the
                    // handler post, on the main thread.
                    bitmap = HttpClient.getBitmap(url);

                    handler.post(() -> {
                        hideIndicator();

                        ImageView imageView = view.findViewById(R.id.image_view);
                        imageView.setImageBitmap(bitmap);
                    });
                } catch (Exception e) {
                    Log.e(TAG, "fetchListImage: ", e);
                }
            }).start();
        }
    }
}
