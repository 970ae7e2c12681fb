/*
 * Acts as an invisible step that starts the camera's video recorder and waits for the result. It
 * copies the recording from the returned content URI into the app's own files, then registers it
 * with the shared post media model and closes its host activity. The copy finishes before setVideo
 * is called, so the model only learns of a complete file. The editing basename must be set in the
 * model before this screen opens, since it names the file.
 */
package jp.minodex.oita.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jp.minodex.core.application.AppUtil;
import jp.minodex.oita.model.OitaPostMedia;

/**
 * Records a video for a citizen post with the device's camera app, copies it to
 * "&lt;basename&gt;.mp4" in the app's external files directory, where OitaPostMedia.setVideo
 * expects it, and closes its activity. A cancelled recording adds nothing.
 */
public class OitaPostCameraVideoFragment extends Fragment {

    /**
     * Distinguishes this recording's result from any other result delivered to the fragment.
     */
    private static final int REQUEST_CODE_CAPTURE = 1;

    public static OitaPostCameraVideoFragment newInstance() {
        return new OitaPostCameraVideoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty view, because the fragment shows nothing while the recorder is in front.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation starts the recorder; a recreated fragment keeps waiting for the
        // pending result.
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            try {
                // When no app can record video, ActivityNotFoundException is caught and the screen
                // closes.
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
        if (requestCode != REQUEST_CODE_CAPTURE) {
            return;
        }
        // The recording arrives as a content URI in the result's data.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            String basename = OitaPostMedia.getInstance().getEditingBasename();
            // An existing file of the same name is overwritten.
            File file = new File(this.requireContext().getExternalFilesDir(null), String.format("%s.mp4", basename));
            // try-with-resources closes both streams, even when reading or writing fails.
            try (InputStream in = this.requireContext().getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                // Inside the try, so a failed copy never registers a partial file; the error is
                // only logged.
                OitaPostMedia.getInstance().setVideo(this.requireContext(), basename);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Can't copy the recorded video.", e);
            }
        }
        // The activity is closed on every outcome for this request.
        this.requireActivity().finish();
    }
}
