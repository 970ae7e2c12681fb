/*
 * Shows a fixed one-section menu of safety-information actions and routes taps to the matching
 * screen or link. The constructor calls generateDataSource once, which fills dataSource with six
 * KihokuSafetyItem rows in the order web171, enroll, confirm, settings, caution, about-GPF.
 * getAmazingView styles each row by its type, and selectedAtPosition dispatches on the same type.
 * Four types open MainActivity screens, ABOUT_GPF asks for confirmation before opening an external
 * page, and CAUTION does nothing.
 */
package jp.minodex.kihoku.model.list.adapter;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.URLStringFactory;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class KihokuSafetyAdapter extends CoreAdapter {

    /**
     * Selects both a row's styling and its tap action; generateDataSource creates rows for six of
     * these values.
     */
    public enum KihokuSafetyItemType {
        SETTINGS,
        ENROLL,
        CONFIRM,
        WEB171,
        J_ANPI,
        CAUTION,
        ABOUT_GPF
    }

    /**
     * Plain holder for one row. image is a drawable resource id and stays 0 for CAUTION and
     * ABOUT_GPF, whose rows hide the image; subtitle stays null unless it is set.
     */
    private class KihokuSafetyItem {
        public int image;
        public String title;
        public String subtitle;
        public KihokuSafetyItemType type;
    }

    public KihokuSafetyAdapter(Fragment fragment) {
        super(fragment);
        generateDataSource();
        this.notifyDataSetChanged();
    }

    private void generateDataSource() {
        // Fragment.getString throws when the fragment is not attached; the catch below then leaves
        // dataSource empty, because the section is only added at the end.
        try {
            dataSource.clear();

            List<KihokuSafetyItem> section = new ArrayList();
            KihokuSafetyItem item;

            item = new KihokuSafetyItem();
            item.image = R.drawable.kihoku_safety_web;
            item.title = this.fragment.getString(R.string.kihoku_safety_web171_title);
            item.type = KihokuSafetyItemType.WEB171;
            section.add(item);

            item = new KihokuSafetyItem();
            item.image = R.drawable.kihoku_safety_enroll;
            item.title = this.fragment.getString(R.string.kihoku_safety_enroll_title);
            item.subtitle = this.fragment.getString(R.string.caution_for_otsu_safety_enroll);
            item.type = KihokuSafetyItemType.ENROLL;
            section.add(item);

            item = new KihokuSafetyItem();
            item.image = R.drawable.kihoku_safety_confirm;
            item.title = this.fragment.getString(R.string.kihoku_safety_confirm_title);
            item.subtitle = this.fragment.getString(R.string.caution_for_otsu_safety_confirm);
            item.type = KihokuSafetyItemType.CONFIRM;
            section.add(item);

            item = new KihokuSafetyItem();
            item.image = R.drawable.kihoku_safety_settings;
            item.title = this.fragment.getString(R.string.kihoku_safety_settings_title);
            item.type = KihokuSafetyItemType.SETTINGS;
            section.add(item);

            item = new KihokuSafetyItem();
            // CAUTION and ABOUT_GPF get no image or subtitle; getAmazingView shows their title in
            // the description view instead.
            item.title = this.fragment.getString(R.string.title_for_otsu_safety_caution);
            item.type = KihokuSafetyItemType.CAUTION;
            section.add(item);

            item = new KihokuSafetyItem();
            item.title = this.fragment.getString(R.string.kihoku_safety_about_google_person_finder_title);
            item.type = KihokuSafetyItemType.ABOUT_GPF;
            section.add(item);

            // The whole menu is one section headed by this title.
            Pair<String, List<KihokuSafetyItem>> dataSourceItem = new Pair(this.fragment.getString(R.string.kihoku_safety_section_title), section);
            dataSource.add(dataSourceItem);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every bind resets the visibility of the title, description, image and disclosure indicator,
     * since a recycled view may carry another type's styling; the type branches below then turn on
     * what each row needs.
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }
        final KihokuSafetyItem item = (KihokuSafetyItem) getItem(position);

        LinearLayout contentView = (LinearLayout) v.findViewById(R.id.content_view);
        final float scale = this.fragment.getResources().getDisplayMetrics().density;
        // Converts 60 dp to pixels: at density 2.0 the row is at least 120 pixels tall.
        int height = (int) (60 * scale);
        contentView.setMinimumHeight(height);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setVisibility(View.GONE);

        TextView description = (TextView) v.findViewById(R.id.description);
        description.setVisibility(View.GONE);

        ImageView image = (ImageView) v.findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);

        ImageView accessory_disclosure_indicator = (ImageView) v.findViewById(R.id.accessory_disclosure_indicator);
        accessory_disclosure_indicator.setVisibility(View.VISIBLE);

        if (item != null) {
            // Action rows get a title, an optional blue subtitle and a 44 dp icon, which is 132
            // pixels at density 3.0.
            if (!item.type.equals(KihokuSafetyItemType.CAUTION) && !item.type.equals(KihokuSafetyItemType.ABOUT_GPF)){
                title.setText(item.title);
                title.setVisibility(View.VISIBLE);

                if (item.subtitle != null) {
                    description.setText(item.subtitle);
                    description.setTextColor(this.fragment.getResources().getColor(R.color.blue));
                    description.setVisibility(View.VISIBLE);
                }

                image.setImageResource(item.image);
                image.setVisibility(View.VISIBLE);
                image.getLayoutParams().width = (int) (44 * scale);
                image.getLayoutParams().height = (int) (44 * scale);
            }

            // ABOUT_GPF is shown as underlined blue text in the description view, with no icon or
            // disclosure arrow.
            if (item.type.equals(KihokuSafetyItemType.ABOUT_GPF)) {
                SpannableString text = new SpannableString(item.title);
                text.setSpan(new UnderlineSpan(), 0, text.length(), 0);

                description.setText(text);
                description.setTextColor(this.fragment.getResources().getColor(R.color.blue));
                description.setVisibility(View.VISIBLE);

                image.setVisibility(View.GONE);
                accessory_disclosure_indicator.setVisibility(View.GONE);
            }

            // CAUTION is plain black text with no icon or arrow; selectedAtPosition has no branch
            // for it, so tapping it does nothing.
            if (item.type.equals(KihokuSafetyItemType.CAUTION)) {
                description.setText(item.title);
                description.setTextColor(this.fragment.getResources().getColor(R.color.black));
                description.setVisibility(View.VISIBLE);

                image.setVisibility(View.GONE);
                accessory_disclosure_indicator.setVisibility(View.GONE);
            }
        }

        // The position comes from the tag set on every bind, so a recycled view reports its
        // current row.
        v.setOnClickListener(v1 -> {
            selectedAtPosition((int) v1.getTag());
        });
        v.setTag(position);
        return v;
    }

    /**
     * The four non-dialog branches first pass a fixed label to AppUtil.gaiSend, then call
     * MainActivity, which must host this fragment for the cast to succeed. The type checks are
     * separate ifs, but each item has exactly one type, so at most one branch runs.
     */
    private void selectedAtPosition(int position) {
        final KihokuSafetyItem item = (KihokuSafetyItem) getItem(position);
        if (item.type == KihokuSafetyItemType.SETTINGS) {
            AppUtil.gaiSend(this.fragment.getActivity(), "安否情報-安否情報の設定");
            ((MainActivity) this.fragment.getActivity()).presentSafetyEdit();
        }

        if (item.type == KihokuSafetyItemType.ENROLL) {
            AppUtil.gaiSend(this.fragment.getActivity(), "安否情報-安否登録");
            ((MainActivity) this.fragment.getActivity()).presentSafetyEnroll(true, null, null);
        }

        if (item.type == KihokuSafetyItemType.CONFIRM) {
            AppUtil.gaiSend(this.fragment.getActivity(), "安否情報-安否確認");
            ((MainActivity) this.fragment.getActivity()).presentSafetySearch();
        }

        if (item.type == KihokuSafetyItemType.WEB171) {
            AppUtil.gaiSend(this.fragment.getActivity(), "安否情報-災害用伝言板(web171)");
            ((MainActivity) this.fragment.getActivity()).presentKihokuWebBrowser(URLStringFactory.URLStringForWeb171());
        }

        if (item.type == KihokuSafetyItemType.ABOUT_GPF) {
            // requireActivity throws IllegalStateException when the fragment is detached, instead
            // of returning null.
            MainActivity activity = (MainActivity) this.fragment.requireActivity();

            // Asks for confirmation before leaving the app: OK opens the page with an ACTION_VIEW
            // intent, handled by whichever app accepts the URL, and Cancel only dismisses the
            // dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.message_for_external_web_site))
                    .setPositiveButton("OK", (dialog, whichButton) -> {
                        Uri uri = Uri.parse(URLStringFactory.URLStringForSafetyEditLinkOfAboutGooglePersonFinder());
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(i);
                        dialog.dismiss();
                    })
                    .setNegativeButton(activity.getString(R.string.cancel), (dialog, whichButton) -> dialog.dismiss())
                    .show();
        }
    }
}
