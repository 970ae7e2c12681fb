/*
 * Shows the accounts fetched by TwitterFetcher, headed by a caution row, and opens the chosen row
 * in a browser fragment. The constructor starts the fetch immediately. On success it stores the
 * accounts and then fetches the caution HTML. Whether or not that second fetch succeeds, it starts
 * the image downloads and posts the list rebuild to the UI thread, where the loading indicator is
 * also hidden. Images arrive independently and are matched to rows by profile image URL.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.twitter.Account;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.fragment.TwitterBrowserFragment;
import jp.minodex.guide.fragment.TwitterFragment;
import jp.minodex.guide.model.TwitterCaution;
import jp.minodex.guide.net.fetcher.TwitterFetcher;
import jp.talsaren.pref.bousai.R;

/**
 * The fragment must be both a CoreFragment and a TwitterFragment, and its parent must be a
 * BaseContainerFragment, because all three casts are made.
 */
public class TwitterAdapter extends CoreAdapter {

    /**
     * Stays null until the fetch succeeds.
     */
    Account[] accounts;
    /**
     * Holds pairs of profile image URL and bitmap. It is appended to and read only on the UI
     * thread.
     */
    List<Pair<String, Bitmap>> profileImages;
    /**
     * caution holds the fetched HTML and cautionTitle the title extracted from it. Both stay null
     * if the caution fetch fails, and cautionTitle becomes the first row's name.
     */
    public String caution;
    public String cautionTitle;

    public TwitterAdapter(Fragment fragment) {
        super(fragment);
        if (profileImages == null)
            profileImages = new ArrayList<>();
        TwitterFetcher fetcher = new TwitterFetcher((CoreFragment)fragment, new TwitterFetcher.FetchListener() {
            @Override
            public void onSuccess(Account[] accounts) {

                TwitterAdapter.this.accounts = accounts;

                // A caution failure is not fatal: the list is still built, with a null name on the
                // first row.
                TwitterCaution.fetchCaution((caution, exception) -> {
                    if (exception == null) {
                        // fetch success, caution is HTML string.
                        TwitterAdapter.this.caution = caution;
                        TwitterAdapter.this.cautionTitle = TwitterCaution.extractTitleFromHTML(TwitterAdapter.this.caution);
                    }

                    loadProfileImages();
                    // Hiding the indicator and updating the adapter touch views, so both are
                    // posted to the UI thread.
                    handler.post(() -> {
                        ((TwitterFragment) TwitterAdapter.this.fragment).hideIndicator();
                        generateDataSource();
                        notifyDataSetChanged();
                    });

                });
            }

            @Override
            public void onFailed(Exception e) {
                // On failure only a log line is written, and no list is built.
                Log.e(AppUtil.getTag(), (e == null) ? "No exception" : (e.getMessage() == null) ? "No message." : e.getMessage());
            }
        });
        fetcher.fetch();
    }

    /**
     * Starts one thread per account with a non-empty image URL. Each success posts its image and
     * its own refresh, so images appear one by one, possibly before the list itself is generated.
     */
    private void loadProfileImages() {
        for (Account account: accounts) {
            String profile = account.profile_image_url;
            // Accounts with an empty image URL get no thread, so their rows show no image.
            if (profile.length() < 1) continue;
            new Thread(() -> {
                try {
                    Bitmap bm = HttpClient.getImage(profile);
                    // Entries are keyed by URL, not by account, so any accounts sharing a URL all
                    // match the same bitmap.
                    Pair<String, Bitmap> element = new Pair<>(account.profile_image_url, bm);
                    // Added on the UI thread, where getAmazingView reads the list.
                    handler.post(() -> {
                        profileImages.add(element);
                        notifyDataSetChanged();
                    });
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), e.getMessage());
                    fetchFailure(e);
                }
            }).start();
        }
    }

    /**
     * Builds one section under the twitter_section_label string. It holds a synthetic first item
     * for the caution, named cautionTitle with an empty timeline_url, followed by every account in
     * fetched order. Any exception after the clear is swallowed and leaves the list empty.
     */
    private void generateDataSource() {
        try {

            dataSource.clear();
            List<JCCTwitterItem> list = new ArrayList<>();

            Account a = new Account();
            a.account_name = cautionTitle;
            a.timeline_url = "";

            JCCTwitterItem item = new JCCTwitterItem();
            item.setAccount(a);
            list.add(item);

            for (Account account: accounts) {
                item = new JCCTwitterItem();
                item.setAccount(account);
                list.add(item);
            }

            Pair<String, List> ds = new Pair<>(fragment.getString(R.string.twitter_section_label), list);
            dataSource.add(ds);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }

        JCCTwitterItem item = (JCCTwitterItem) getItem(position);

        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        description.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
        imageView.setVisibility(View.VISIBLE);

        if (item != null) {

            title.setText(item.getAccount().account_name);
            String[] strings = item.getAccount().timeline_url.split("/");
            // Position 0, the caution row, always hides the description. Other rows show the last
            // path segment of timeline_url, so a URL ending "/example" is shown as "@example".
            if ((strings == null || strings.length <= 0) || (position == 0)) {
                description.setVisibility(View.GONE);
            } else {
                description.setText(String.format("@%s", strings[strings.length - 1]));
            }

            boolean found = false;
            for (Pair<String, Bitmap> image: profileImages) {
                if (image.first.equals(item.getAccount().profile_image_url)) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(image.second);
                    found = true;
                    break;
                }
            }

            if (found == false) {
                // There is no placeholder here: the image view stays hidden until its bitmap
                // arrives.
                imageView.setVisibility(View.GONE);
            }

            imageView.getLayoutParams().width = (int) (44 * fragment.getResources().getDisplayMetrics().density);
            imageView.getLayoutParams().height = (int) (44 * fragment.getResources().getDisplayMetrics().density);
        }
        convertView.setOnClickListener(view -> {
            selectedAtPosition((int) view.getTag());
        });
        convertView.setTag(position);
        return convertView;
    }

    /**
     * The URL and title are added only when non-empty. navigation_back_text is always the host
     * fragment's current title.
     */
    private void selectedAtPosition(int position) {

        JCCTwitterItem item = (JCCTwitterItem) getItem(position);

        Bundle args = new Bundle();
        if (item.getAccount().timeline_url != null && !item.getAccount().timeline_url.isEmpty())
            args.putString("url_string", item.getAccount().timeline_url);
        if (item.getAccount().account_name != null && !item.getAccount().account_name.isEmpty())
            args.putString("navigation_title_text", item.getAccount().account_name);
        args.putString("navigation_back_text", ((TwitterFragment)fragment).getNavigationTitleText());

        Fragment browser = new TwitterBrowserFragment();

        // The HTML is attached only to a row whose name equals cautionTitle and which has no URL,
        // which matches the synthetic first row.
        if (cautionTitle != null && item.getAccount().account_name != null && item.getAccount().account_name.equals(cautionTitle) && caution != null) {
            if (item.getAccount().timeline_url == null || item.getAccount().timeline_url.isEmpty())
                args.putString("html", caution);
        }
        browser.setArguments(args);

        ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(browser, true);
    }

    /**
     * Wraps one row's account, either a fetched one or the synthetic caution entry.
     */
    private class JCCTwitterItem {

        private Account account;

        public Account getAccount() {
            return account;
        }

        public void setAccount(Account account) {
            this.account = account;
        }
    }

}
