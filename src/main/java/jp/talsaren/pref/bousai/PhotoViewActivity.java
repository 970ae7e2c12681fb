/*
 * Shows a single zoomable image in a PhotoView, taken from one of two intent extras. With
 * "url_string", it starts the loading indicator and downloads the bitmap on a new thread. It then
 * posts back through the handler to hide the indicator and set the image; a failed download is
 * only logged. With "filepath", it decodes the file synchronously on the main thread. If both
 * extras are present, both paths run, and whichever sets the image last is shown.
 */
package jp.talsaren.pref.bousai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.github.chrisbanes.photoview.PhotoView;

import jp.minodex.core.net.HttpClient;
import jp.minodex.core.view.ActivityIndicatorView;

public class PhotoViewActivity extends Activity {
    private static String TAG = PhotoViewActivity.class.getSimpleName();
    View view;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the UI thread in onCreate, so work posted from the download thread runs where
        // views may be touched.
        handler = new Handler();
        view = (FrameLayout)getLayoutInflater().inflate(R.layout.photo_view_activity, null);
        setContentView(view);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url_string");
        String filepathString = intent.getStringExtra("filepath");

        if(url != null) {
            presentIndicator();
            new Thread(() -> {
                try {
                    Bitmap bitmap = HttpClient.getBitmap(url);
                    handler.post(() -> {
                        hideIndicator();
                        PhotoView photoView = findViewById(R.id.photo_view);
                        photoView.setImageBitmap(bitmap);
                    });
                } catch (Exception e) {
                    Log.e(TAG, "fetchListImage: ", e);
                }
            }).start();
        }

        if(filepathString != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(filepathString);
            PhotoView photoView = findViewById(R.id.photo_view);
            photoView.setImageBitmap(bitmap);
        }
    }

    /**
     * Both helpers check the root view and the indicator view for null, so a layout without the
     * indicator simply skips it.
     */
    private void presentIndicator() {
        if(view != null) {
            ActivityIndicatorView v = view.findViewById(R.id.activity_indicator_view);
            if(v != null) {
                v.start();
            }
        }
    }

    private void hideIndicator() {
        if(view != null) {
            ActivityIndicatorView v = view.findViewById(R.id.activity_indicator_view);
            if(v != null) {
                v.stop();
            }
        }
    }
}
