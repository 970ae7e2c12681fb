/*
 * Turns a people-search response into a single-section table of cells showing name, sex and age,
 * entry date and a thumbnail, and opens a detail fragment when a cell is tapped. setResponse
 * stores the response, rebuilds dataSource at once, then starts a background thread that downloads
 * one photo per person into profileImages. When that loop ends or fails, the thread posts
 * reloadData to the handler so the cells redraw with whatever images arrived. getAmazingView and
 * selectedAtPosition both find a person's bitmap by matching the person record id against
 * profileImages.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Note;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.fragment.SafetyReadFragment;
import jp.minodex.guide.list.item.SafetyResultItem;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;
import jp.talsaren.pref.bousai.R;

/**
 * The fragment given to the constructor must be a BaseContainerFragment, because
 * selectedAtPosition casts it to push the detail view.
 */
public class SafetyResultAdapter extends CoreAdapter {

    private PersonFinderResponse response;
    /**
     * Holds pairs of person record id and bitmap. It is copy-on-write because the loader thread
     * appends while the UI thread iterates in getAmazingView, and each iteration then works on a
     * snapshot instead of failing.
     */
    List<Pair<String, Bitmap>> profileImages;

    public SafetyResultAdapter(Fragment fragment) {
        super(fragment);
        // The field has no initializer, so this always creates the list.
        if (profileImages == null)
            profileImages = new CopyOnWriteArrayList<>();
    }

    /**
     * Logs the failure through Logger with the caller's tag. A null exception still produces an
     * entry, with placeholder text. It is also called from the loader thread, off the UI thread.
     */
    @Override
    public void fetchFailure(Exception e) {
        LogData ld = new LogData();
        ld.prettyFunction = AppUtil.getTag();
        if (e != null) {
            ld.message = "Error occured. See exception message in \"response\". ";
            ld.response = e.getMessage();
        }
        else {
            ld.message = "Unknown error occured.";
            ld.response = "No exception message.";
        }
        Logger.getInstance().send(fragment.getActivity(), ld);
    }

    /**
     * Returns at once when no response is set. Otherwise one new thread downloads the images one
     * after another, so a slow download delays every later person. The list refreshes only once,
     * after the whole loop.
     */
    private void loadProfileImages() {
        if (response == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Person p : response.getPfif().getPersons()) {
                        String profile = p.getPhotoUrl();
                        List<Note> nn = p.getNotes();
                        // The last note's photo URL, when non-empty, wins over the person's own.
                        // For example, a person with photo "a" whose last note has photo "b" loads
                        // "b", and one whose last note has an empty URL loads "a".
                        if (nn.size() > 0) {
                            Note n = nn.get(nn.size() - 1);
                            if (n.getPhotoUrl().length() > 0)
                                profile = n.getPhotoUrl();
                        }
                        // People with no URL from either source get no entry, so their cells fall
                        // back to the no-photo drawable.
                        if (profile.length() <= 0) continue;
                        Log.e(AppUtil.getTag(), profile);
                        // This is a blocking network call. An exception here ends the whole loop,
                        // so people after the failing one get no image, while images already added
                        // are kept and shown by the refresh posted from the catch block.
                        Bitmap bm = HttpClient.getImage(profile);
                        Pair<String, Bitmap> element = new Pair<>(p.getPersonRecordId(), bm);
                        profileImages.add(element);
                    }
                    // reloadData changes adapter data and views, so it is posted to run on the UI
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                        }
                    });
                } catch (Exception e) {
                    fetchFailure(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                            // have to update UI by notifyDataSetChanged()
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Rebuilds dataSource from response and asks the list to redraw. It must run on the UI thread.
     */
    public void reloadData() {
        generateDataSource();
        notifyDataSetChanged();
    }

    private void generateDataSource() {

        // Clearing first means a null response leaves an empty list instead of stale rows.
        dataSource.clear();
        if (response == null) return;

        List<SafetyResultItem> list = new ArrayList<>();
        for (Person p : response.getPfif().getPersons()) {
            SafetyResultItem item = new SafetyResultItem();
            item.setPerson(p);
            list.add(item);
        }

        // Every person goes into one section in response order, under the literal header key
        // "null".
        Pair<String, List> ds = new Pair<>("null", list);
        dataSource.add(ds);
    }

    public PersonFinderResponse getResponse() {
        return response;
    }

    /**
     * Text rows appear immediately. Thumbnails appear only after the loader thread posts its own
     * refresh.
     */
    public void setResponse(PersonFinderResponse response) {
        this.response = response;
        reloadData();
        loadProfileImages();
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

        SafetyResultItem item = (SafetyResultItem) getItem(position);

        if (convertView == null) {
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }
        View contentView = convertView.findViewById(R.id.content_view);
        contentView.setBackgroundResource(R.drawable.table_cell_view);

        TextView title;
        title = (TextView) convertView.findViewById(R.id.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(16);
        title.setGravity(Gravity.LEFT);
        title.setVisibility(View.VISIBLE);

        TextView description;
        description = (TextView) convertView.findViewById(R.id.description);
        description.setTypeface(Typeface.DEFAULT);
        description.setTextSize(14);
        description.setGravity(Gravity.LEFT);
        description.setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView) contentView.findViewById(R.id.image);
        imageView.setVisibility(View.VISIBLE);

        ImageView imageViewAccessory = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
        imageViewAccessory.setVisibility(View.VISIBLE);

        if (item != null) {

            String name = item.getPerson().getFullName();
            if (item.getPerson().getAlternateNames().length() > 0) {
                // With alternate names present, the title is the template filled with the full
                // name and then the alternate names. Otherwise it is the full name alone.
                name = String.format(fragment.getString(R.string.safety_result_name_template), item.getPerson().getFullName(), item.getPerson().getAlternateNames());
            }
            title.setText(name);

            // Sex / Age
            String sa = "";
            // Any non-empty sex other than "female" is shown as male. For example, sex "female"
            // with age "30" uses the age-and-sex template with "30" and the female label. Empty
            // sex with age "30" uses the age-only template, and both empty leave sa empty.
            if (item.getPerson().getSex().length() > 0) {
                String sex = fragment.getString(R.string.safety_result_gender_male);
                if (item.getPerson().getSex().equals("female")) {
                    sex = fragment.getString(R.string.safety_result_gender_female);
                }
                if (item.getPerson().getAge().length() > 0) {
                    sa = String.format(fragment.getString(R.string.safety_result_age_and_sex_template), item.getPerson().getAge(), sex);
                } else {
                    sa = String.format(fragment.getString(R.string.safety_result_sex_template), sex);
                }
            } else if (item.getPerson().getAge().length() > 0) {
                sa = String.format(fragment.getString(R.string.safety_result_age_template), item.getPerson().getAge());
            }

            // entry date
            if (item.getPerson().getEntryDate().length() > 0) {
                String ed = AppUtil.parseEntryDate(item.getPerson().getEntryDate());
                if (ed != null) {
                    // The parsed entry date goes on a new line after sa. When sa is empty, the
                    // text begins with that newline.
                    sa = String.format("%s\n%s", sa, ed);
                }
            }

            if (sa.length() > 0) {
                description.setText(sa);
            } else {
                // The description is hidden only when there is no sex, no age and no parsable
                // entry date.
                description.setVisibility(View.GONE);
            }

            boolean found = false;
            for (Pair<String, Bitmap> image: profileImages) {
                if (image.first.equals(item.getPerson().getPersonRecordId())) {
                    imageView.setImageBitmap(image.second);
                    found = true;
                    break;
                }
            }
            if (found == false) {
                imageView.setImageResource(R.drawable.safety_result_no_photo);
            }

            // The thumbnail is fixed at 44dp per side, so a display density of 2.0 gives 88
            // pixels.
            imageView.getLayoutParams().width = (int) (44 * fragment.getResources().getDisplayMetrics().density);
            imageView.getLayoutParams().height = (int) (44 * fragment.getResources().getDisplayMetrics().density);

        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the tag, which is reset on every bind below, so a
                // recycled cell reports the row it currently shows.
                selectedAtPosition((int) view.getTag());
            }
        });
        convertView.setTag(position);
        return convertView;
    }

    /**
     * Finds the bitmap the same way as getAmazingView. If the image has not arrived yet, the
     * detail fragment receives only the person.
     */
    private void selectedAtPosition(int position) {

        SafetyResultItem item = (SafetyResultItem) getItem(position);
        Bitmap bm = null;
        for (Pair<String, Bitmap> image: profileImages) {
            if (image.first.equals(item.getPerson().getPersonRecordId())) {
                bm = image.second;
                break;
            }
        }

        Bundle args = new Bundle();
        if (bm != null) {
            args.putParcelable("profile_image", bm);
        }
        args.putParcelable("person", item.getPerson());
        // This local variable shadows the field. The push below goes through this.fragment, the
        // host list fragment.
        Fragment fragment = new SafetyReadFragment();
        fragment.setArguments(args);

        ((BaseContainerFragment) this.fragment).pushFragment(fragment, R.id.fragment_container, true);
    }

    private String GMT2JST( String gmt ) {
        try {
            SimpleDateFormat sdf_gmt = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
            sdf_gmt.setTimeZone( TimeZone.getTimeZone( "GMT" ));
            Date gmt_date = sdf_gmt.parse( gmt );

            // the JST time zone of the formatter applies the +9h offset
            Date jst_date = new Date( gmt_date.getTime() );
            SimpleDateFormat sdf_jst = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
            TimeZone tz = TimeZone.getTimeZone( "JST" );
            sdf_jst.setTimeZone( tz );

            return sdf_jst.format( jst_date );

        } catch ( ParseException e ) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
        return null;
    }
}
