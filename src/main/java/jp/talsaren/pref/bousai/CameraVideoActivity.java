/*
 * Hosts the video-capture fragment in the layout's container. The fragment is added only on a
 * fresh start, because after recreation the fragment manager restores the existing one and a
 * replace would swap it out.
 */
package jp.talsaren.pref.bousai;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jp.minodex.oita.fragment.OitaPostCameraVideoFragment;

public class CameraVideoActivity extends FragmentActivity {
    private static final String TAG = CameraVideoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oita_post_camera_video_activity);

        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, OitaPostCameraVideoFragment.newInstance()).commit();
        }
    }
}
