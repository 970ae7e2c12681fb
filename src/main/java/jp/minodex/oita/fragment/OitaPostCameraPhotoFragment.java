/*
 * Acts as an invisible step that starts the camera app, waits for its result, and ends its host
 * activity either way. A taken photo is stored through the shared post media model under the
 * basename being edited. The model must therefore have its editing basename set before this screen
 * opens. The photo is the small bitmap that the camera app returns in the result.
 */
package jp.minodex.oita.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import jp.minodex.core.application.AppUtil;
import jp.minodex.oita.model.OitaPostMedia;

/**
 * Takes a photo for a citizen post with the device's camera app and hands it to OitaPostMedia
 * under a new basename, then closes its activity. A cancelled capture adds nothing.
 */
public class OitaPostCameraPhotoFragment extends Fragment {

    /**
     * Distinguishes this capture's result from any other result delivered to the fragment.
     */
    private static final int REQUEST_CODE_CAPTURE = 1;

    public static OitaPostCameraPhotoFragment newInstance() {
        return new OitaPostCameraPhotoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty view, because the fragment shows nothing while the camera app is in front.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation after a configuration change the first capture is still pending, so a
        // second one is not started.
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // With no app able to handle the intent, the call throws
                // ActivityNotFoundException; the catch closes the screen instead of leaving it
                // empty.
                this.startActivityForResult(intent, REQUEST_CODE_CAPTURE);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "No camera app.", e);
                this.requireActivity().finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results are ignored and do not close the activity.
        if (requestCode != REQUEST_CODE_CAPTURE) {
            return;
        }
        // Without EXTRA_OUTPUT the camera app returns the photo as the "data" extra.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            // The basename is read when the result arrives, so it names the draft being edited at
            // that moment.
            OitaPostMedia.getInstance().setPhoto(this.requireContext(), OitaPostMedia.getInstance().getEditingBasename(), photo);
        }
        // The activity is closed on every outcome for this request, cancel included.
        this.requireActivity().finish();
    }
}
