/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves under
 * this package. A plain ImageView; zooming isn't rebuilt.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
