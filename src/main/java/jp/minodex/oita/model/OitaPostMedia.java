/*
 * Holds, as a single shared instance, the JSON list of photos and videos attached to a post form,
 * along with the slot being edited. setPhoto and setVideo write full-quality JPEG files into the
 * app's external files directory and build a media object naming them. arrangeMedias then puts
 * that object at the editing slot or appends it, and the form fragment is asked to reload.
 * initialize(medias, form) must run before any media is set, since the private constructor leaves
 * medias and form null.
 */
package jp.minodex.oita.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import jp.minodex.core.application.AppUtil;
import jp.minodex.oita.fragment.OitaPostFormTheme1Fragment;
import jp.minodex.oita.fragment.OitaPostFormTheme2Fragment;
import jp.minodex.oita.fragment.OitaPostFormTheme3Fragment;
import jp.minodex.oita.fragment.OitaPostFormTheme4Fragment;
import jp.talsaren.pref.bousai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OitaPostMedia {
    /**
     * Ordered media entries, each with mime_type, filename and thumbnail; video entries also carry
     * a nested poster object.
     */
    private JSONArray medias;
    /**
     * Slot the next saved media goes into; initialize resets it to 0, and any value at or past the
     * array length means append.
     */
    private Integer editingIndex;

    private static String TAG = "OitaPostMedia";
    private static OitaPostMedia ourInstance = new OitaPostMedia();
    /**
     * Fragment told to reloadData after a media is stored; only the four theme form types are
     * recognised.
     */
    private Fragment form;

    public static OitaPostMedia getInstance() { return ourInstance; }

    /**
     * The no-argument initialize does nothing, so medias, editingIndex and form stay null until
     * initialize(medias, form) is called.
     */
    private OitaPostMedia() { this.initialize(); }
    /**
     * The given array is kept by reference, not copied, so later edits through this class change
     * the caller's array too; null starts an empty list.
     */
    public void initialize(JSONArray medias, Fragment form) {
        this.form = form;
        this.editingIndex = 0;
        if (medias == null) this.medias = new JSONArray();
        else this.medias = medias;
    }

    private void initialize() { }

    public JSONArray getMedias() { return this.medias; }

    /**
     * Hashes a fresh random UUID joined with the device uuid from NetworkResourceManager, so every
     * call returns a different name; callers must keep one value to pair a media's files.
     */
    public String getEditingBasename() {
        return AppUtil.MD5(String.format("%s%s", UUID.randomUUID().toString(), NetworkResourceManager.getInstance().uuid));
    }

    public Integer getEditingIndex() { return this.editingIndex; }

    public void setEditingIndex(Integer editingIndex) {
        this.editingIndex = editingIndex;
    }

    /**
     * Writes basename.jpeg and thumbnail_basename.jpeg at JPEG quality 100, then records them; any
     * exception is only logged, leaving files already written on disk and the media list
     * unchanged.
     */
    public void setPhoto(Context context, String basename, Bitmap photo) {
        try {
            { // Save file
                String filename = String.format("%s.jpeg", basename);
                File file = new File(context.getExternalFilesDir(null), filename);

                FileOutputStream fos = new FileOutputStream(file);
                photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            }

            String thumbnail = String.format("thumbnail_%s.jpeg", basename);
            { // Save thumbnail
                File thumbnailFile = new File(context.getExternalFilesDir(null), thumbnail);
                Bitmap bitmap = getThumbnail(context, photo);
                FileOutputStream fos = new FileOutputStream(thumbnailFile);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            }

            // Set a new media object
            JSONObject media = new JSONObject();
            media.put("mime_type", "image/jpeg");
            media.put("filename", String.format("%s.jpeg", basename));
            media.put("thumbnail", thumbnail);

            // The list is updated before the reload calls below, so the form sees the new entry
            // when it redraws.
            this.arrangeMedias(context, media);

            // At most one of these checks can match; a null form or any other fragment type gets
            // no reload.
            if (this.form instanceof OitaPostFormTheme1Fragment) { ((OitaPostFormTheme1Fragment) this.form).reloadData(); }
            if (this.form instanceof OitaPostFormTheme2Fragment) { ((OitaPostFormTheme2Fragment) this.form).reloadData(); }
            if (this.form instanceof OitaPostFormTheme3Fragment) { ((OitaPostFormTheme3Fragment) this.form).reloadData(); }
            if (this.form instanceof OitaPostFormTheme4Fragment) { ((OitaPostFormTheme4Fragment) this.form).reloadData(); }
        }
        catch(Exception err) {
            Log.e(TAG, "setPhoto: ", err);
        }
    }

    /**
     * Expects basename.mp4 to exist already in the external files directory; this method only
     * reads it to make a poster frame and a thumbnail from that frame.
     */
    public void setVideo(Context context, String basename) {
        try {
            File videoFile = null;
            { // Locate video file
                String filename = String.format("%s.mp4", basename);
                videoFile = new File(context.getExternalFilesDir(null), filename);
                Log.e(TAG, "setVideo: " + videoFile.getAbsolutePath());
            }

            // createVideoThumbnail returns null when no frame can be extracted, in which case the
            // compress call below throws, the error is logged and nothing is recorded.
            Bitmap seed = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

            String poster = String.format("poster_%s.jpeg", basename);
            { // Save poster
                File thumbnailFile = new File(context.getExternalFilesDir(null), poster);
                FileOutputStream fos = new FileOutputStream(thumbnailFile);

                seed.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            }

            String thumbnail = String.format("thumbnail_%s.jpeg", basename);
            { // Save thumbnail from seed image (poster).
                File thumbnailFile = new File(context.getExternalFilesDir(null), thumbnail);
                Bitmap bitmap = getThumbnail(context, seed);
                FileOutputStream fos = new FileOutputStream(thumbnailFile);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            }

            // The poster is stored as a nested object with its own mime type, unlike the thumbnail
            // which is a bare file name; arrangeMedias reads poster.filename when replacing a
            // video.
            JSONObject posterMM = new JSONObject();
            posterMM.put("mime_type", "image/jpeg");
            posterMM.put("filename", poster);

            // Set a new media object
            JSONObject media = new JSONObject();
            media.put("mime_type", "video/mp4");
            media.put("filename", String.format("%s.mp4", basename));
            media.put("thumbnail", thumbnail);
            media.put("poster", posterMM);

            this.arrangeMedias(context, media);

            if (this.form instanceof OitaPostFormTheme1Fragment) { ((OitaPostFormTheme1Fragment) this.form).reloadData(); }
            if (this.form instanceof OitaPostFormTheme2Fragment) { ((OitaPostFormTheme2Fragment) this.form).reloadData(); }
            if (this.form instanceof OitaPostFormTheme3Fragment) { ((OitaPostFormTheme3Fragment) this.form).reloadData(); }
            if (this.form instanceof OitaPostFormTheme4Fragment) { ((OitaPostFormTheme4Fragment) this.form).reloadData(); }
        }
        catch(Exception err) {
            Log.e(TAG, "setVideo: ", err);
        }
    }

    /**
     * With 3 entries and editingIndex 1, the old entry's files are deleted and slot 1 is
     * overwritten; with editingIndex 3 or 5, the media is appended at index 3, so no gaps are
     * created.
     */
    private void arrangeMedias(Context context, JSONObject media) throws JSONException {
        if (this.medias.length() > this.editingIndex) {
            // Replace the media at the editing index, deleting the old media's files.
            if (!this.medias.isNull(this.editingIndex)) {
                JSONObject m = this.medias.getJSONObject(this.editingIndex);

                { File f = new File(context.getExternalFilesDir(null), m.getString("filename")); f.delete(); }
                { File f = new File(context.getExternalFilesDir(null), m.getString("thumbnail")); f.delete(); }
                // Only video entries have a poster file, so the extra delete is limited to them.
                if (m.getString("mime_type").equals("video/mp4")) {
                    File f = new File(context.getExternalFilesDir(null), m.getJSONObject("poster").getString("filename")); f.delete();
                }
            }
            this.medias.put(this.editingIndex, media);
        } else {
            // Appends at the current length rather than at editingIndex, so an out-of-range index
            // never leaves null holes.
            this.medias.put(this.medias.length(), media);
        }

        Log.e(TAG, "arrangeMedias: " + this.medias.toString());
    }

    /**
     * The placeholder drawable sets the output size, so thumbnails match the template frame
     * exactly whatever the source dimensions.
     */
    public static Bitmap getThumbnail(Context context, Bitmap media) {
        Bitmap template = BitmapFactory.decodeResource(context.getResources(), R.drawable.oita_form_media_placeholder1_normal);

        // Images scale by the larger of the width and height ratios, so both sides cover the template.
        // Template 200x150 and photo 1000x500: ratio 0.3 gives 300x150, cropped to 200x150.
        double ratio = (double) template.getWidth() / (double) media.getWidth();
        if ((double) template.getHeight() / (double) media.getHeight() > ratio) { // Landscape like
            ratio = (double) template.getHeight() / (double) media.getHeight();
        }

        // The scaled image is at least template-sized in both directions; the crop keeps the
        // top-left region, so any excess on the right or bottom is dropped.
        Bitmap resized = Bitmap.createScaledBitmap(media, (int) Math.round((double) media.getWidth() * ratio), (int) Math.round((double) media.getHeight() * ratio), true);

        // Fit the image in template frame.
        return Bitmap.createBitmap(resized, 0, 0, template.getWidth(), template.getHeight());
    }

}
