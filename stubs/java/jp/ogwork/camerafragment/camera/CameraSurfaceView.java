/*
 * Stand-in for ogwork's camerafragment library (jp.ogwork.camerafragment), which no registry here
 * serves; it drives a camera device. The surface the preview is drawn on, and the listeners that
 * pick the preview and picture sizes.
 */
package jp.ogwork.camerafragment.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

/**
 * The camera preview's surface.
 */
public class CameraSurfaceView extends SurfaceView {

    public CameraSurfaceView(Context context) {
        super(context);
    }

    /**
     * Picks the preview size and hears which one was set.
     */
    public interface OnPreviewSizeChangeListener {

        /**
         * Returns the preview size to use out of the camera's.
         */
        Camera.Size onPreviewSizeChange(List<Camera.Size> previewSizeList);

        /**
         * Called with the preview size set.
         */
        void onPreviewSizeChanged(Camera.Size previewSize);
    }

    /**
     * Picks the picture size.
     */
    public interface OnPictureSizeChangeListener {

        /**
         * Returns the picture size to use out of the camera's.
         */
        Camera.Size onPictureSizeChange(List<Camera.Size> pictureSizeList);
    }
}
