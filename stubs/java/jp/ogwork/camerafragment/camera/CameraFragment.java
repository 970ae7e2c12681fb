/*
 * Stand-in for ogwork's camerafragment library (jp.ogwork.camerafragment), which no registry here
 * serves; it drives a camera device. A fragment showing the preview of the camera facing the way
 * its "cameraFacing" argument says: it opens the camera on resume (when the device has one), lets
 * the listeners pick the preview and picture sizes, and releases the camera on pause.
 */
package jp.ogwork.camerafragment.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * A camera preview fragment.
 */
public class CameraFragment extends Fragment {

    private static final String TAG = "CameraFragment";

    private CameraSurfaceView surfaceView;
    private Camera camera;
    private CameraSurfaceView.OnPreviewSizeChangeListener previewSizeChangeListener;
    private CameraSurfaceView.OnPictureSizeChangeListener pictureSizeChangeListener;
    private FrameLayout.LayoutParams layoutBounds = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    public CameraFragment() {
    }

    /**
     * Sets the listener that picks the preview size.
     */
    public void setOnPreviewSizeChangeListener(CameraSurfaceView.OnPreviewSizeChangeListener listener) {
        this.previewSizeChangeListener = listener;
    }

    /**
     * Sets the listener that picks the picture size.
     */
    public void setOnPictureSizeChangeListener(CameraSurfaceView.OnPictureSizeChangeListener listener) {
        this.pictureSizeChangeListener = listener;
    }

    /**
     * The preview size at least minWidth x minHeight whose shape is nearest the view's.
     */
    public Camera.Size choosePreviewSize(List<Camera.Size> sizes, int minWidth, int minHeight, int viewWidth, int viewHeight) {
        return chooseSize(sizes, minWidth, minHeight, viewWidth, viewHeight);
    }

    /**
     * The picture size at least minWidth x minHeight whose shape is nearest the view's.
     */
    public Camera.Size choosePictureSize(List<Camera.Size> sizes, int minWidth, int minHeight, int viewWidth, int viewHeight) {
        return chooseSize(sizes, minWidth, minHeight, viewWidth, viewHeight);
    }

    /**
     * Sets the preview surface's size in px; it stays centred.
     */
    public void setLayoutBounds(int width, int height) {
        this.layoutBounds = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        if (this.surfaceView != null) this.surfaceView.setLayoutParams(this.layoutBounds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        this.surfaceView = new CameraSurfaceView(inflater.getContext());
        layout.addView(this.surfaceView, this.layoutBounds);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        int facing = (getArguments() != null ? getArguments().getInt("cameraFacing", Camera.CameraInfo.CAMERA_FACING_BACK) : Camera.CameraInfo.CAMERA_FACING_BACK);
        try {
            int cameraId = cameraId(facing);
            if (cameraId < 0) {
                Log.e(TAG, "no camera facing " + facing);
                return;
            }
            this.camera = Camera.open(cameraId);
            Camera.Parameters parameters = this.camera.getParameters();
            if (this.previewSizeChangeListener != null) {
                Camera.Size previewSize = this.previewSizeChangeListener.onPreviewSizeChange(parameters.getSupportedPreviewSizes());
                if (previewSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    this.previewSizeChangeListener.onPreviewSizeChanged(previewSize);
                }
            }
            if (this.pictureSizeChangeListener != null) {
                Camera.Size pictureSize = this.pictureSizeChangeListener.onPictureSizeChange(parameters.getSupportedPictureSizes());
                if (pictureSize != null) parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
            this.camera.setParameters(parameters);
            this.camera.setDisplayOrientation(90);
            this.camera.setPreviewDisplay(this.surfaceView.getHolder());
            this.camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera not available", e);
            releaseCamera();
        }
    }

    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void releaseCamera() {
        if (this.camera == null) return;
        this.camera.stopPreview();
        this.camera.release();
        this.camera = null;
    }

    private static int cameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return id;
        }
        return -1;
    }

    /**
     * The camera turns its image 90° on a portrait screen, so a size's width is laid against the
     * view's height. Ties go to the larger size; null when no size fits.
     */
    private static Camera.Size chooseSize(List<Camera.Size> sizes, int minWidth, int minHeight, int viewWidth, int viewHeight) {
        if (sizes == null) return null;
        double viewRatio = (viewWidth > 0 && viewHeight > 0 ? (double) viewHeight / viewWidth : 0);
        Camera.Size best = null;
        double bestDifference = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size.width < minWidth || size.height < minHeight || size.height <= 0) continue;
            double difference = Math.abs((double) size.width / size.height - viewRatio);
            if (best == null || difference < bestDifference || (difference == bestDifference && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDifference = difference;
            }
        }
        return best;
    }
}
